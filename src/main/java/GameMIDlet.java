/*
 * Runs the game as a MIDlet: the constructor creates the GameScreen and starts a worker thread
 * that ticks it every frameDelay milliseconds until shutdown clears instance, and startApp makes
 * that screen current. The two page-opening methods fill params from the Term application property
 * and fixed ids, call shutdown, then pass a built request to platformRequest.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.Display;

/**
 * Starts its own worker thread in the constructor, so ticking begins before startApp shows the screen.
 */
public class GameMIDlet extends MIDlet implements Runnable {

	static GameMIDlet instance;

	/**
	 * Index 0 holds the Term value, index 1 a brand label, and indexes 2 to 5 fixed resource ids
	 * chosen by productIndex.
	 */
	static String[] params = new String[7];
	char brandCode = 0; // 用户设备品牌标识，'N'-诺基亚，'E'、'C'、'L'或'V'-摩托罗拉，'K'或'S'-索尼爱立信

	Thread worker;
	GameScreen engine;
	static short frameDelay = 40;

	public GameMIDlet() {
		instance = this;
		engine = new GameScreen();
		worker = new Thread(this);
		worker.start();
	}

	private void loadPortalParams() {
		params[0] = getAppProperty("Term");
		params[2] = "MA2009102600024";
		params[3] = "MA2009101000001";
		params[4] = "MA2009090100391";
		params[5] = "MA2009082000079";
		// Checks run in order, so a value starting with K and ending in K1 gets the same label as
		// the E, C, L and V prefixes; if none match, params[1] keeps its earlier value, null on
		// the first call.
		brandCode = params[0].charAt(0);
		if (brandCode == 'N') { // 诺基亚
			params[1] = "Nokia";
		} else if (brandCode == 'E' || brandCode == 'C' || brandCode == 'L'
				|| brandCode == 'V') { // 摩托罗拉
			params[1] = "Moto";
		} else if (params[0].endsWith("K1")) { // 摩托罗拉K1
			params[1] = "Moto";
		} else if (brandCode == 'K' || brandCode == 'S') { // 索尼爱立信
			params[1] = "Sonyericsson";
		}
	}

	public static void shutdown() {
		instance.notifyDestroyed();
		// Clearing instance ends the run loop after its current pass.
		instance = null;
	}

	/**
	 * productIndex 0 to 3 selects params[2] to params[5]; for example, 1 picks params[3].
	 */
	public final void openDownloadPage(int productIndex) {
		loadPortalParams();
		try {
			GameMIDlet.shutdown();
			platformRequest("http://downloads.portal.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId="
					+ params[productIndex + 2] + "&chargeMethod=S&feeType=F&brand="
					+ params[1] + "&series=" + params[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void openAdPage() {
		try {
			loadPortalParams();
			GameMIDlet.shutdown();
			platformRequest("http://ads.portal.example/g/s?aid=g_cp_adver&brand="
					+ params[1] + "&series=" + params[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void startApp() {
		Display.getDisplay(this).setCurrent(engine);
	}

	@Override
	public void pauseApp() {
	}

	@Override
	public void destroyApp(boolean unconditional) {
	}

	@Override
	public void run() {
		while (instance != null) {
			try {
				// A 40 ms frameDelay allows at most 25 ticks per second; exceptions are swallowed,
				// and the loop stops once shutdown has run.
				Thread.sleep(frameDelay);
				engine.tick();
			} catch (Exception e) {
			}
		}
	}

}
