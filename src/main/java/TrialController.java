/*
 * Gates a launch-limited trial. The constructor reads settings, bumps a persisted launch counter
 * and picks the starting screen. handleKey lets the host switch screens, and update drives the
 * current Menu and reports the outcome. state indexes three lazily built screens: 0 shows the
 * remaining-launch notice, 1 a message chosen by whether the limit is passed, and 2 the link page.
 * With no link property the controller is inactive and update returns 2. Choosing the link or the
 * finishing command destroys the MIDlet, after which update returns 0.
 */
import javax.microedition.lcdui.Image;

/**
 * 試用版制御クラス.
 */
public final class TrialController implements Runnable {

	/** 状態. 表示する画面のインデックス. 1:回数終了 */
	int state = 0;

	/** 画面群. */
	private Menu[] screens;

	/** 現在の画面. */
	Menu screen;

	/** 起動回数. */
	private int count;

	/** 有効な起動回数. */
	private int maxCount;

	/** 広告リンク. */
	private String linkUrl;

	/** 広告リンク有効フラグ. */
	private boolean linkEnabled;

	/** アクティブフラグ. */
	boolean active;

	/** 終了確定フラグ. */
	boolean finished;

	int interval;

	/** タイムアウト時間(ミリ秒). */
	int timeoutMillis;

	/** 終了フラグ. */
	boolean exitRequested;

	// ============================================================= 以下メソッド.

	/**
	 * コンストラクタ.
	 */
	public TrialController() {
		// 広告リンク.
		linkUrl = Platform.getProperty(10);

		// アクティブフラグ.
		this.active = linkUrl != null;

		// 広告リンク有効フラグ.
		this.linkEnabled = !"nolink".equals(linkUrl);

		// タイムアウト時間.
		String str;
		// The property is in seconds; a non-numeric value makes Integer.parseInt throw out of the
		// constructor.
		if ((str = Platform.getProperty(11)) != null) {
			timeoutMillis = Integer.parseInt(str) * 1000;
		}

		// ローカル情報処理.
		if ((str = Platform.getProperty(12)) != null) {
			// 有効な起動回数.
			maxCount = Integer.parseInt(str);
			// A limit of 0, or no property, skips counting and leaves count, maxCount and state at
			// 0.
			if (maxCount != 0) {
				// 起動回数情報の読み込み.
				byte[] fileData;
				if ((fileData = Platform.loadRecord("pc")) != null) {
					// The launch count lives in one signed byte; it stops at 127 so it never wraps
					// and an expired trial stays expired.
					count = fileData[0];
				} else {
					// 新規作成扱い.
					fileData = new byte[1];
				}

				// 起動回数インクリメント.
				count = Math.min(count + 1, Byte.MAX_VALUE);

				// 起動回数の保存.
				fileData[0] = (byte) count;
				// The counter is saved before the limit check, so every launch counts; e.g.
				// maxCount 3 with a stored 3 gives count 4, saved, and state 1.
				Platform.saveRecord("pc", fileData, 1);

				// 起動回数判定.
				if (count > maxCount) {
					// 回数終了.
					state = 1;
				}
			}
		}

	}

	/**
	 * キー押下判定. 無効なら何もしない.
	 * @param downKey 押下キー
	 * @return 押下キーが処理対象かどうか
	 */
	public boolean handleKey(final int downKey) {
		if (!active) {
			return false;
		}

		if (downKey == 2) {
			// 決定.
			Platform.releaseResources();
			// Returns to the screen matching the limit: 1 once count exceeds maxCount, otherwise
			// 0.
			if (count > maxCount) {
				state = 1;
			} else {
				state = 0;
			}
			return true;
		} else if (downKey == 4) {
			// Key 4 opens the link screen and clears any earlier exit request.
			exitRequested = false;
			state = 2;
			return true;
		}
		return false;
	}

	/**
	 * 更新処理.
	 * @param downKey 押下キー
	 * @return 無効なら2, 終了選択時は4, それ以外は0
	 */
	public int update(final int downKey) {
		if (!active) {
			// 無効なら処理なし.
			return 2;
		}
		if (finished) {
			// 終了扱い.
			return 0;
		}
		int ret = 0;

		// 初回生成.
		if (screens == null) {
			buildScreens();
		}

		// 画面切り替え.
		if (this.screen == null || this.screen != screens[this.state]) {
			this.screen = screens[this.state];
			screen.open();
		} else {
			// メニュー操作対応.
			int[] sel;
			if ((sel = screen.update(downKey)) != null) {
				// Commands 1 and 5 hand 4 back to the caller; 24 launches the link and, like 6,
				// ends the app through finished.
				if (sel[1] == 1) {
					// 終了選択時は返り値を使う.
					ret = 4;
					exitRequested = true;
				} else if (sel[1] == 24) {
					MainMidlet.openUrl(linkUrl);
					finished = true;
				} else if (sel[1] == 5) {
					ret = 4;
					exitRequested = true;
				} else if (sel[1] == 6) {
					finished = true;
				}
			}
		}

		// Dropping screens makes the next update build them again and reopen at state 0.
		if (ret != 0) {
			// 状態リセットと画面の解放.
			state = 0;
			Platform.releaseResources();
			screen = null;
			screens = null;
		}

		// finished is never cleared, so later calls stop at the earlier check and return 0;
		// exceptions from destroyApp are ignored.
		if (finished) {
			// MIDlet.destroyApp
			try {
				MainMidlet.instance.destroyApp(false);
			} catch (Exception e) { }
		}

		return ret;
	}

	//============================================================== 以下Runnable.

	/**
	 * 何もしない.
	 */
	public void run() {
	}

	//============================================================== 以下アクセサ.

	/**
	 * リンク用テキスト取得.
	 * @return リンク用テキスト. 無効ならnull
	 */
	public String getLinkText() {
		if (!active) {
			return null;
		}
		return Platform.getText(41);
	}

	//====================================================================================

	/**
	 * 画面群構築.
	 */
	public void buildScreens() {
		String msg;
		String msgRem;
		String msgLinkBottom;

		msg = Platform.getText(123);
		if (maxCount > 0) {
			// Shows maxCount - count + 1: with maxCount 5 the second launch shows 4, and the first
			// launch past the limit shows 0; "\\n" puts a backslash and n into the string, not a
			// newline character.
			msg += "\\n" + Platform.format(Platform.getText(124), new String[] { "" + (maxCount - count + 1) });
			if (count > maxCount) {
				msgRem = Platform.getText(125);
			} else {
				msgRem = Platform.getText(126);
			}
		} else {
			msgRem = Platform.getText(126);

		}
		// Command 24 is registered only when the link is enabled, matching the screens that add
		// it.
		if (linkEnabled) {
			Platform.registerCommand(24, 127, null, 0);
			msgRem += "\\n" + Platform.getText(128);
			msgLinkBottom = Platform.getText(129);
		} else {
			msgLinkBottom = Platform.getText(130);
			msgRem += "\\n" + msgLinkBottom;
		}

		// Each screen fills only item 1 of its two slots.
		this.screens = new Menu[3];
		String title = Platform.getText(131);

	 	screens[0] = new Menu();
	 	screens[0].init(1, 2, 0);
	 	screens[0].setTitle(title, (Image) null, 1);
	 	screens[0].setItem(1, 1, msg, (Image[]) null, 0);
	 	screens[0].addCommand(1, 0);
	 	screens[0].setSize(Platform.getWidth(), Platform.getHeight());

	 	screens[1] = new Menu();
	 	screens[1].init(1, 2, 0);
	 	screens[1].setTitle(title, (Image) null, 1);
	 	screens[1].setItem(1, 1, msgRem, (Image[]) null, 0);
	 	if (linkEnabled) {
	 		screens[1].addCommand(24, 0);
	 	}
	 	screens[1].addCommand(6, 1);
	 	screens[1].setSize(Platform.getWidth(), Platform.getHeight());

	 	screens[2] = new Menu();
	 	screens[2].init(1, 2, 0);
	 	screens[2].setTitle(title, (Image) null, 1);
	 	screens[2].setItem(1, 1, msgLinkBottom, (Image[]) null, 0);
	 	if (linkEnabled) {
	 		screens[2].addCommand(24, 0);
	 	}
	 	// On the link screen the closing command ends the app (6) once the limit is passed,
	 	// otherwise it returns 4 to the caller (5).
	 	if (count > maxCount) {
	 		screens[2].addCommand(6, 1);
	 	} else {
	 		screens[2].addCommand(5, 1);
	 	}
	 	screens[2].setSize(Platform.getWidth(), Platform.getHeight());
	 }
}
