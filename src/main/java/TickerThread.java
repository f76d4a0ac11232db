/**
 * Calls GameCanvas.update about once a second while GameCanvas.running stays true.
 */
final class TickerThread implements Runnable
{
	public final void run()
	{
		while (GameCanvas.running)
		{
			GameCanvas.update();
			try
			{
				Thread.sleep(1000L);
			} catch (Exception _ex)
			{
			}
		}
	}
}
