/*
 * Builds and holds the ad-link state, shared through static fields. parseLinks turns a
 * "!.!"-separated property into one URL per slot: null hides a slot and "nolink" shows it without
 * a launch. buildMenu compacts the non-null slots into links, builds one Menu for each, and builds
 * shared help and exit screens. run launches url when executed as a Runnable. buildMenu must run
 * before adMenus, links or activeCount are read, and url must be set before run starts. A failed
 * launch is reported only through status being -1.
 */
import javax.microedition.lcdui.Image;

/**
 * 広告リンク管理.
 */
public final class AdLinks implements Runnable {

	/** 表示する広告のURL. */
	static String[] links;

	/** 起動するURL. */
	static String url;

	/** 状態. 起動失敗時は-1. */
	static int status;

	static int helpReturnIndex;

	public static int elapsedTime;

	static int selected;

	/** 広告ごとのメニュー. */
	static Menu[] adMenus;

	static Menu currentScreen;

	static Menu helpScreen;

	static Menu exitScreen;

	/** 広告リンクアイコン（左）. */
	static Image leftIcon;

	/** 広告リンクアイコン（右）. */
	static Image rightIcon;

	static int openCommand;

	static int[][] iconIds;

	/** 広告ごとのリンクテキスト, タイトルテキスト, リンク画像, タイトル画像のID (720902). */
	static int[][] bannerData;

	/** 表示すべき広告数. */
	static int activeCount;

	//================================================================= 以下メソッド.

	//--- Runnable
	public void run() {
		// リンク起動に失敗したら状態を-1にする.
		if (!MainMidlet.openUrl(url)) {
			// Only the failure path writes status; a successful launch leaves whatever value
			// status already held.
			status = -1;
			return;
		}
	}

	/**
	 * 広告リンクのURLをパースする. 要素は"!.!"区切り.
	 * @return 広告ごとのURL. 表示しない広告はnull
	 */
	public static String[] parseLinks() {
		String src;
		// With no property the result is the single slot {"none"}, a non-null string, so buildMenu
		// counts it as a shown ad.
		if ((src = Platform.getProperty(5)) == null) {
			return new String[] { "none" };
		}

		int start = 0;
		int end = 0;
		int next = -1;
		int count = 0;
		// 要素数をカウント.
		while (start < src.length()) {
			count++;
			if ((next = src.indexOf("!.!", start)) == -1) {
				break;
			}
			start = next + "!.!".length();
		}

		final String[] ret = new String[count];
		start = 0;

		final String language = Platform.getText(120);

		// 要素解析.
		for (int i = 0; i < count; i++) {
			// 終点
			if ((end = src.indexOf("!.!", start)) == -1) {
				end = src.length();
			}

			if (start < end) {
				String s = src.substring(start, end);

				if ("none".equals(s)) {
					// none時は広告表示しない.
					ret[i] = null;
				} else {
					if (!"nolink".equals(s)) {
						// 不足しているパラメータを付加する.
						if (s.indexOf("aid=") == -1) {
							s += "&aid=APP_ID";
						}

						if (s.indexOf("clk=") == -1) {
							s += "&clk=0";
						}

						if (s.indexOf("car=") == -1) {
							s += "&car=" + Platform.getProperty(2);
						}

						if (s.indexOf("lng") == -1) {
							s += "&lng=" + language;
						}

						ret[i] = s;
					} else {
						// nolink時はリンク起動しない.
						ret[i] = "nolink";
					}
				}

			} else {
				// 空の要素はリンク起動しない.
				ret[i] = "nolink";
			}

			// 広告ごとの上書き設定. key="DCHOC-GMG-" + index.
			final String override = Platform.getJadProperty("DCHOC-GMG-" + i);
			if (override != null && !override.equals("")) {
				String url = override.trim();

				if (url.equals("none") || url.equals(Platform.getProperty(25))) {
					url = null;
				}
				ret[i] = url;
			}

			start = end + "!.!".length();
		}

		return ret;
	}

	/**
	 * 広告ごとのメニューと共通画面を生成する.
	 * @param titleTextIds タイトルテキストのID
	 * @param titleIconIds タイトル画像のID
	 * @param linkTextIds リンクテキストのID
	 * @param linkIconIds リンク画像のID
	 * @param urls 広告ごとのURL. nullの広告は表示しない
	 * @param rightPanelId 未使用
	 * @param leftPanelId 未使用
	 */
	public static void buildMenu(final int[] titleTextIds, final int[] titleIconIds,
			final int[] linkTextIds, final int[] linkIconIds, final String[] urls, final int rightPanelId, final int leftPanelId) {

		// All four lookup arrays are sized by titleTextIds, so every id array must be at least
		// that long; urls is indexed into them below, so urls must be no longer.
		String[] titleTexts = new String[titleTextIds.length];
		Image[] titleIcons = new Image[titleTextIds.length];
		String[] linkTexts = new String[titleTextIds.length];
		Image[] linkIcons = new Image[titleTextIds.length];

		// テキストと画像の読み込み.
		for (int i = 0; i < titleTextIds.length; i++) {
			titleTexts[i] = Platform.getText(titleTextIds[i]);
			titleIcons[i] = Platform.loadImage(titleIconIds[i]);

			linkTexts[i] = Platform.getText(linkTextIds[i]);
			linkIcons[i] = Platform.loadImage(linkIconIds[i]);
		}

		links = urls;

		// 表示する広告数を数える.
		activeCount = 0;
		for (int i = 0; i < links.length; i++) {
			if (links[i] != null) {
				activeCount++;
			}
		}
		openCommand = 34;

		int buttonWidth = 0;

		// 複数の広告がある場合は左右アイコンの幅を空ける.
		if (activeCount > 1) {
			leftIcon = Platform.loadImage(720900);
			rightIcon = Platform.loadImage(720901);

			// 左右アイコン＋10px.
			buttonWidth = leftIcon.getWidth() + rightIcon.getWidth() + 10;
		}

		// links is rebuilt holding only the non-null urls, so its indices match adMenus and not
		// the original urls.
		links = new String[activeCount];
		adMenus = new Menu[activeCount];
		int index = 0;
		// Example: urls {a, null, b} gives activeCount 2, links {a, b} and two menus built from
		// the texts and images of slots 0 and 2, so resources stay tied to the original slot
		// rather than the compacted index.
		for (int i = 0; i < urls.length; i++) {
			if (urls[i] != null) {
				links[index] = urls[i];
				String titleText, linkText;
				Image titleIcon = null;
				Image linkIcon = null;
				int iconType = 0;
				if (titleIcons[i] != null) {
					titleIcon = titleIcons[i];
				}
				if (titleTexts[i] != null) {
					titleText = titleTexts[i];
				} else {
					titleText = null;
				}
				// A link image switches the menu to icon type 1 and pushes the padded text to item
				// 1 below the image; without one the text alone is item 0.
				if (linkIcons[i] != null) {
					linkIcon = linkIcons[i];
					iconType = 1;
				}
				if (linkTexts[i] != null) {
					linkText = linkTexts[i];
					linkText += Platform.getPadding(2);
				} else {
					linkText = null;
				}

				Menu adMenu = new Menu();
				adMenu.init(1, 2, iconType);
				adMenu.setTitle(titleText, titleIcon, 1);

				if (linkIcon != null) {
					adMenu.setItem(0, 1, null, new Image[] { linkIcon }, 0);
					adMenu.setItem(1, 1, linkText, (Image[]) null, 0);
				} else {
					adMenu.setItem(0, 1, linkText, (Image[]) null, 0);
				}

				adMenu.addCommand(openCommand, 0);
				adMenu.addCommand(5, 1);
				// Every ad menu is narrowed by buttonWidth, which stays 0 unless more than one ad
				// is shown, leaving room for the left and right icons.
				adMenu.setSize(Platform.getWidth() - buttonWidth, Platform.getHeight());
				adMenus[index] = adMenu;

				index++;
			}
		}

		// Help and exit screens share one title and differ only in their body text; both are built
		// again on every buildMenu call.
		final String title = Platform.getText(42);

		helpScreen = new Menu();
		helpScreen.init(1, 1, 0);
		helpScreen.setTitle(title, (Image) null, 1);
		helpScreen.setItem(0, 1, Platform.getText(121), (Image[]) null, 0);
		helpScreen.addCommand(1, 0);
		helpScreen.setSize(Platform.getWidth(), Platform.getHeight());

		// 終了画面.
		exitScreen = new Menu();
		exitScreen.init(1, 1, 0);
		exitScreen.setTitle(title, (Image) null, 1);
		exitScreen.setItem(0, 1, Platform.getText(122), (Image[]) null, 0);
		exitScreen.addCommand(1, 0);
		exitScreen.setSize(Platform.getWidth(), Platform.getHeight());
	}
}
