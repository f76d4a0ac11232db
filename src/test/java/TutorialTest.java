/*
 * Starts the game in the tutorial, then sets flag 512 on the creature of type
 * Commands.equips[0][0] in bucket 4 and updates it. That completes task 0 and pays coins. A
 * level-up then moves the task index to Commands.TUTORIAL_TASKS and ends the tutorial.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial: the guided creature is tapped, a level is reached, and the tutorial ends. */
public class TutorialTest {

    private static void started() throws Exception {
        Emulator.start("GloftIAPM");
        Emulator.press(-5);
        Thread.sleep(300);
    }

    @Test
    public void tappingTheGuidedCreatureThenLevellingEndsTheTutorial() throws Exception {
        started();
        assertTrue(GameScreen.isTutorial());
        int coins = GameUi.statTargets[3];
        Creature guide = (Creature) GameObject.findInBucket(Commands.equips[0][0], 4);
        synchronized (GameCanvas.lock) {
            guide.setFlag(512);
            guide.update();
        }
        assertEquals(1, GameScreen.getCurrentTaskIndex());
        // Coins rise by two amounts: Commands.rewards[0][2] and task 0's reward, tasks[0][3].
        int reward = Commands.rewards[0][2] + Commands.tasks[0][3];
        assertEquals(coins + reward, GameUi.statTargets[3]);
        assertTrue("still the tutorial", GameScreen.isTutorial());
        synchronized (GameCanvas.lock) {
            // Adding exactly getLevelCost(1) to stat 1 takes level 1 to 2.
            GameUi.changeStat(1, GameUi.getLevelCost(1));
        }
        assertEquals(2, GameUi.getLevel());
        assertEquals(Commands.TUTORIAL_TASKS, GameScreen.getCurrentTaskIndex());
        assertFalse("the tutorial ends with its last task", GameScreen.isTutorial());
    }
}
