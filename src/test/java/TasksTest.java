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
    public void otherEventsAndSmallerValuesLeaveTheTaskOpen() throws Exception {
        started();
        synchronized (GameCanvas.lock) {
            GameScreen.checkMissionCallbacks(18, 501);
            int gems = GameUi.statTargets[2];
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
        }
    }
}
