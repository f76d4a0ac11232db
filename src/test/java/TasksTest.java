/*
 * Starts the game, then under GameCanvas.lock feeds checkMissionCallbacks event codes with values.
 * It checks which task index is current, and that gems in statTargets[2] rise by each completed
 * task's reward, Commands.tasks[n][3]. From the asserts, task 1 waits for event 22 with value 2
 * and task 2 for event 24 values that sum to 50.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Tasks and the tutorial: events complete the current task, pay its reward and start the next. */
public class TasksTest {

    private static void started() throws Exception {
        Emulator.start("GloftIAPM");
        Emulator.press(-5);
        Thread.sleep(300);
    }

    @Test
    public void otherEventsAndSmallerValuesLeaveTheTaskOpenALevelReachedEarlyCompletesAtOnce() throws Exception {
        started();
        synchronized (GameCanvas.lock) {
            GameScreen.checkMissionCallbacks(18, 501);
            int gems = GameUi.statTargets[2];
            // This 1000 is not carried over into task 2: there 30 still falls short, and only
            // adding 20 completes it.
            GameScreen.checkMissionCallbacks(24, 1000);
            assertEquals("not the current task's event", 1, GameScreen.getCurrentTaskIndex());
            GameScreen.checkMissionCallbacks(22, 1);
            assertEquals("level below the target", 1, GameScreen.getCurrentTaskIndex());
            assertEquals(gems, GameUi.statTargets[2]);
            GameScreen.checkMissionCallbacks(22, 2);
            assertEquals(gems + Commands.tasks[1][3], GameUi.statTargets[2]);
            GameScreen.checkMissionCallbacks(24, 30);
            assertEquals("a sum below the target", 2, GameScreen.getCurrentTaskIndex());
            GameScreen.checkMissionCallbacks(24, 20);
            assertEquals(3, GameScreen.getCurrentTaskIndex());
            // Adds the costs of levels 1, 2 and 3 together to stat 1, raising the level from 1 to
            // 4.
            GameUi.changeStat(1, GameUi.getLevelCost(1) + GameUi.getLevelCost(2) + GameUi.getLevelCost(3));
            assertEquals(4, GameUi.getLevel());
            GameScreen.checkMissionCallbacks(2, 1);
            for (int i = 0; i < 4; i++) {
                GameScreen.checkMissionCallbacks(18, 501);
            }
            gems = GameUi.statTargets[2];
            // Gems are read just before this call. It ends with task 6 current and gems raised by
            // task 5's reward, because task 5's level 3 is already passed.
            GameScreen.checkMissionCallbacks(18, 501);
            assertEquals("reach level 3 completes at once", 6, GameScreen.getCurrentTaskIndex());
            assertEquals(gems + Commands.tasks[5][3], GameUi.statTargets[2]);
        }
    }
}
