/*
 * Builds Android view groups from a tree of Sub descriptions. inflate picks a builder by comparing
 * the sub's type string, and container builders call inflate again for each child, placing it with
 * the rect from generateRect. The static sectionPath is overwritten by every constructor call, so
 * all instances resolve local web files against the most recently built page's section. Autoplay
 * taps are queued on the page view's display callbacks, and audio and video are started through
 * doAfter. Fullscreen web views and the "ccaa" video path hand their content to the hosting
 * activity and return only a placeholder container. Registry holds values shared between builders:
 * paint sizes and the tap registry.
 */
package br.com.galvidor.renderer.view.infl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.device.FileStorage;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.math.BoundsUtils;
import br.com.galvidor.commons.math.Vector2D;
import br.com.galvidor.commons.security.MD5;
import br.com.galvidor.commons.util.Command;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;
import br.com.galvidor.renderer.application.VideoHelperActivity;
import br.com.galvidor.renderer.application.WebViewHelperActivity;
import br.com.galvidor.renderer.factory.SunflowerCatcher2;
import br.com.galvidor.renderer.integrator.RendererSpec;
import br.com.galvidor.renderer.model.RichElementTaps;
import br.com.galvidor.renderer.model.RichPage;
import br.com.galvidor.renderer.model.Sub;
import br.com.galvidor.renderer.model.Tap;
import br.com.galvidor.renderer.util.AudioUtil;
import br.com.galvidor.renderer.util.TapExecutor;
import br.com.galvidor.renderer.view.AnnotableImageView;
import br.com.galvidor.renderer.view.BypassWebView;
import br.com.galvidor.renderer.view.RichPageView;
import br.com.galvidor.renderer.view.RichPageViewer;
import br.com.galvidor.renderer.view.RichTextView;
import br.com.galvidor.renderer.view.SimpleImage360View;
import br.com.galvidor.renderer.view.StaticVideoView;
import br.com.galvidor.renderer.view.SubImageView;
import br.com.galvidor.renderer.view.ViewContainer;
import br.com.galvidor.renderer.view.scroll.ScrollViewHorizontal;
import br.com.galvidor.renderer.view.scroll.ScrollViewVertical;
import br.com.galvidor.renderer.view.scroll.Scroller;

import java.io.File;
import java.util.List;

public class ViewInflater {

	private final Context context;
	private final RichPageView pageView;
	private final RichPage page;
	/**
	 * Static, so it is shared across instances; inflateWebView resolves sub URLs against it to
	 * find files on disk.
	 */
	private static String sectionPath;

	/**
	 * When true, inflatePaintImage skips loading the saved PNG as the view's background.
	 */
	public static boolean isOpenWPaint = false;

	public ViewInflater(RichPageView pageView, RichPage page) {
		this.pageView = pageView;
		this.page = page;
		this.context = pageView.getContext();
		sectionPath = pageView.getSectionPath();
	}

	/**
	 * Checks the type against the Sub.Type constants in this order; IMAGE and FRAGMENTED_IMAGE
	 * share one builder. A type that matches none of them, including null, falls through to an
	 * empty container.
	 */
	public ViewGroup inflate(Sub sub) {
		String type = sub.getType();
		if (Sub.Type.SCROLL.equals(type)) return inflateScroll(sub);
		if (Sub.Type.PDF.equals(type)) return inflatePDF(sub);
		if (Sub.Type.VIEW.equals(type)) return inflateView(sub);
		if (Sub.Type.IMAGE.equals(type) || Sub.Type.FRAGMENTED_IMAGE.equals(type)) return inflateImage(sub);
		if (Sub.Type.VIDEO.equals(type)) return inflateVideo(sub);
		if (Sub.Type.WEBVIEW.equals(type)) return inflateWebView(sub);
		if (Sub.Type.DYNAMIC.equals(type)) return inflateDynamic(sub);
		if (Sub.Type.SCROLL360.equals(type)) return inflate360(sub);
		if (Sub.Type.TEXT.equals(type)) return inflateText(sub);
		if (Sub.Type.PAINT.equals(type)) return inflatePaintImage(sub);

		return new ViewContainer(context);
	}

	/**
	 * Resolves a directory under the external app storage folder named after the app name reported
	 * by RendererSpec and returns its absolute path.
	 */
	private static String getStoragePath(String nomeDiretorio) {
		return FileStorage.externalAppStorageDirectory("Android/data/br.com.galvidor." + RendererSpec.get().getAppName() + "/" + nomeDiretorio).getAbsolutePath();
	}

	/**
	 * The nested viewer is addressed by this sub's id and reuses the page's matrix and annotation
	 * manager.
	 */
	private ViewGroup inflateDynamic(Sub sub) {
		Sub.Target target = new Sub.Target(sub.id());
		return new RichPageViewer(context, target, SunflowerCatcher2.get(), page.matrix(), page.annotationManager());
	}

	private ViewGroup inflateText(Sub sub) {
		return new RichTextView(context, sub, generateRect(sub));
	}

	private ViewGroup inflatePDF(Sub sub) {
		return new AbsoluteLayout(context);
	}

	private ViewGroup inflate360(Sub sub) {
		SimpleImage360View hdImageView = new SimpleImage360View(context);
		hdImageView.createData(this.page, sub);
		return hdImageView;
	}

	/**
	 * Analytics is recorded before any branch runs, so it also fires for the placeholder and
	 * fullscreen paths. URLs containing "audioPlayer_" get the two-argument BypassWebView
	 * constructor.
	 */
	private ViewGroup inflateWebView(Sub sub) {
		String tag = (String) Registry.get("current_edition_tag");
		AnalyticsTracker.getInstance().readerShowWebView(tag);

		BypassWebView webView;
		if (sub.getUrl().contains("audioPlayer_")) {
			webView = new BypassWebView(context, true);
		} else {
			webView = new BypassWebView(context);
		}

		boolean fullscreen = isFullscreen(sub);

		String url = sub.getUrl();
		File file = new File(sectionPath, url);

		if (file.exists()) {
			String appName = RendererSpec.get().getAppName();

			// For this app name, a page without quiz access that is not an audio player gets a
			// transparent container instead. That container holds a zero-size image sub whose
			// autoplay Close tap is queued for page display.
			if ("leituraeciajornalrdp".equals(appName)) {
				boolean hasAccessRights = RendererSpec.get().getLCJQuizAccessRights();
				boolean isAudioPlayer = webView.isAudioPlayer(file);

				if (!hasAccessRights && !isAudioPlayer) {
					ViewContainer empty = new ViewContainer(context);
					empty.setBackgroundColor(0);
					empty.setAlpha(0);
					empty.addView(inflate(genericEmptySub()));
			
					return empty;
				}
			}

			// The trailing slash is needed because inflateWebViewFullscreen joins prefix and URL
			// with no separator.
			if (fullscreen) {
				return inflateWebViewFullscreen(sectionPath + "/", sub);
			}

			webView.load(file);

		} else if (url.startsWith("http://") || url.startsWith("https://")) {
			if (fullscreen) {
				return inflateWebViewFullscreen("", sub);
			}
			
			webView.load(url);

		} else if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;

			if (fullscreen) {
				// The sub is changed in place because inflateWebViewFullscreen reads the URL from
				// the sub, and an empty prefix adds nothing to it.
				sub.setUrl(url);
				return inflateWebViewFullscreen("", sub);
			}

			webView.load(url);
		}

		return webView;
	}

	/**
	 * True only when a parent exists, its type is exactly "View", and it is expanded.
	 */
	private boolean isFullscreen(Sub sub) {
		Sub parent = sub.parent();
		boolean fullscreen = (parent != null
				&& "View".equals(parent.getType())
				&& parent.expanded()
		);
		return fullscreen;
	}

	private ViewGroup inflateWebViewFullscreen(String path, Sub sub) {
		String urlWebView = sub.getUrl();

		if (path != null && StringUtils.isNotEmpty(path)) {
			urlWebView = path + sub.getUrl();
		}

		ViewContainer vc = new ViewContainer(context, null, null, null);
		vc.setBackgroundColor(0); // transparente
		vc.addView(inflate(createEmptySub()));

		WebViewHelperActivity webViewHelper = (WebViewHelperActivity) pageView.getContext();
		webViewHelper.showWebViewFullscreen(urlWebView);

		return vc;
	}

	/**
	 * Each child is inflated and then placed absolutely at its own generated rect. A null result
	 * is skipped instead of added.
	 */
	private void inflateSubs(AbsoluteLayout layout, List<Sub> subs) {
		for (Sub s : subs) {
			ViewGroup view = inflate(s);

			if (view != null) {
				RectF frame = this.generateRect(s);
				AbsoluteLayout.LayoutParams p = LayoutParamsFactory.newAbsolute(frame);
				layout.addView(view, p);
			}
		}
	}

	/**
	 * Zero-size image placeholder whose Close tap autoplays with the shortest delay used here,
	 * "0.01".
	 */
	private Sub genericEmptySub() {
		Sub emptySub = new Sub();
		emptySub.setType("Image");
		emptySub.setRect("0,0,0,0");
		emptySub.setUrl("");

		Tap tapClose = fastTapClose();
		emptySub.add(tapClose);

		return emptySub;
	}

	/**
	 * Same as genericEmptySub, but the rect is 1x1 and the Close tap waits delay "1".
	 */
	private Sub createEmptySub() {
		Sub emptySub = new Sub();
		emptySub.setType("Image");
		emptySub.setRect("0,0,1,1");
		emptySub.setUrl("");

		Tap tapClose = createTapClose();
		emptySub.add(tapClose);

		return emptySub;
	}

	/**
	 * Placeholder whose tap is a non-autoplay CloseAll, so schedule does not queue it.
	 */
	private Sub createEmptySubCloseAll() {
		Sub emptySub = new Sub();
		emptySub.setType("Image");
		emptySub.setRect("0,0,1,1");
		emptySub.setUrl("");

		Tap tapClose = createTapCloseAll();
		emptySub.add(tapClose);

		return emptySub;
	}

	/**
	 * Autoplay Close tap with delay "1" and an empty id, so scheduleTaps does not register it.
	 */
	private Tap createTapClose() {
		Tap tap = new Tap();
		tap.setAutoPlay(true);
		tap.setDelay("1");
		tap.setType("Close");
		tap.setId("");
		tap.setRect("1,1,1,1");
		tap.setUrl("");

		return tap;
	}

	/**
	 * Differs from createTapClose only in delay "0.01" and a zero rect.
	 */
	private Tap fastTapClose() {
		Tap tap = new Tap();
		tap.setAutoPlay(true);
		tap.setDelay("0.01");
		tap.setType("Close");
		tap.setId("");
		tap.setRect("0,0,0,0");
		tap.setUrl("");

		return tap;
	}

	/**
	 * Not autoplay, so it runs only when something triggers it explicitly. The scroll builders
	 * attach it to children that hide hotspots on scroll.
	 */
	private Tap createTapCloseAll() {
		Tap tap = new Tap();
		tap.setAutoPlay(false);
		tap.setDelay("0");
		tap.setType("CloseAll");
		tap.setId("");
		tap.setRect("1,1,1,1");
		tap.setUrl("");

		return tap;
	}

	/**
	 * For reader client "ccaa" (compared case-insensitively), a Close tap is appended to the
	 * parent sub's taps, which changes the parent. It is then scheduled on a new image view for
	 * the parent, and the video itself goes fullscreen. Otherwise the video is embedded at its
	 * matched bounds, and its children are inflated on top.
	 */
	private ViewGroup inflateVideo(Sub sub) {
		String readerClient = RendererSpec.get().getReaderClientName();

		if (readerClient != null && "ccaa".equalsIgnoreCase(readerClient)) {
			Sub parent = sub.parent();

			if (parent != null) {
				Tap tapClose = createTapClose();
				parent.add(tapClose);

				SubImageView subImageView = new SubImageView(context, pageView, page, parent, generateRect(parent));
				this.schedule(subImageView, tapClose);
			}

			return inflateVideoFullscreen(sub);

		} else {
			ViewContainer layout = new ViewContainer(context, null, null, null);
			final StaticVideoView videoView = RichPageView.createVideoView(sub.url(this.page), sub.isHideControllers());
			videoView.setGATagName(sub.getName());
			layout.addView(videoView, LayoutParamsFactory.newAbsolute(BoundsUtils.match(this.generateRect(sub))));

			// Playback is deferred through doAfter, not started during inflation.
			if (sub.isAutoPlay()) {
				this.pageView.doAfter(new Command() {
					public void execute() {
						videoView.play();
					}
				});
			}

			this.inflateSubs(layout, sub.subs());

			return layout;
		}
	}

	/**
	 * A video with hidden controllers is forced to autoplay so that it still starts. The host
	 * context must be a VideoHelperActivity.
	 */
	private ViewGroup inflateVideoFullscreen(Sub sub) {
		ViewContainer vc = new ViewContainer(context, null, null, null);

		if (!sub.isAutoPlay() && sub.isHideControllers()) {
			sub.setAutoPlay(true);
		}

		VideoHelperActivity videoHelper = (VideoHelperActivity) pageView.getContext();
		videoHelper.showVideoFullscreen(sub.url(this.page), 1, sub.isAutoPlay(), sub.isHideControllers());

		return vc;
	}

	/**
	 * Only autoplay taps are queued. They run after the tap's delay once the page is displayed; the
	 * executor applies the delay.
	 */
	private void schedule(final TapExecutor exec, final Tap tap) {
		if (tap.isAutoPlay()) {
			this.pageView.onDisplay(new Command() {
				public void execute() {
					exec.execute(tap);
				}
			}, 0);
		}
	}

	/**
	 * The annotatable view is used only when an annotation manager exists and the type differs
	 * from the literal "Image". Taps are scheduled before the children are inflated.
	 */
	private ViewGroup inflateImage(Sub sub) {
		SubImageView view;

		if (this.page.annotationManager() != null && !sub.getType().equals("Image")) {
			view = new AnnotableImageView(context, pageView, page, sub, generateRect(sub));
		} else {
			view = new SubImageView(context, pageView, page, sub, generateRect(sub));
		}

		scheduleTaps(sub.taps(), view);
		inflateSubs(view, sub.subs());

		return view;
	}

	/**
	 * "current_edition_id" must be in Registry, because unboxing a missing value throws. The file
	 * is paint_<edition>_<sunflowerId>_portrait.png inside a folder named by the MD5 of the logged
	 * user name, which is empty when no user is stored. For example, edition 12 and sunflower id 3
	 * give paint_12_3_portrait.png, with the "portrait" suffix even in landscape.
	 */
	private ViewGroup inflatePaintImage(Sub sub) {
		final long id = (Long) Registry.get("current_edition_id");
		final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("_prefs", Context.MODE_PRIVATE);
		String usr = prefs.getString("logged_user_name", "");
		String url = getStoragePath("paint/" + MD5.hash(usr)) + File.separator + String.format("paint_%s_%s_%s", id, this.page.sunflowerId(), "portrait") + ".png";

		Sub htmlPaint = new Sub();
		htmlPaint.setType("imagePaint");

		// Only in landscape is this sub's rect recorded; inflateView records the portrait size.
		if (ScreenInfo.isLandscape()) Registry.put("paint_size_landscape", sub.rect());
		htmlPaint.setRect(sub.rect());
		htmlPaint.setUrl(url);

		SubImageView view = new SubImageView(context, pageView, page, htmlPaint, generateRect(htmlPaint));
		if (!isOpenWPaint) {
			// createFromPath yields null when the file cannot be decoded, which leaves the view
			// with no background.
			Drawable png = Drawable.createFromPath(url);
			view.setBackgroundDrawable(png);
		}

		return view;
	}

	/**
	 * Walks nested taps recursively and binds every one of them to the same view. Taps with a
	 * non-empty id are registered in the shared RichElementTaps, which is created when absent and
	 * written back to Registry after each registration.
	 */
	private void scheduleTaps(List<Tap> taps, ViewContainer view) {
		for (Tap tap : taps) {
			String tapId = tap.getId();

			if (StringUtils.isNotEmpty(tapId)) {
				final String key = "richElementTaps";
				RichElementTaps elementTaps = (RichElementTaps) Registry.get(key);

				if (elementTaps == null) {
					elementTaps = new RichElementTaps();
				}

				elementTaps.register(view, tap);
				Registry.put(key, elementTaps);
			}

			this.schedule(view, tap);
			scheduleTaps(tap.taps(), view);
		}
	}

	/**
	 * Children are inflated before taps are scheduled, and in portrait the sub's rect is stored
	 * for the paint builder.
	 */
	private ViewGroup inflateView(Sub sub) {
		ViewContainer view = new ViewContainer(context, pageView, page, sub);

		inflateSubs(view, sub.subs());
		scheduleTaps(sub.taps(), view);

		if (ScreenInfo.isPortrait()) {
			Registry.put("paint_size_portrait", sub.rect());
		}

		List<Tap> taps = sub.taps();
		for (Tap tap : taps) {
			// Analytics is recorded before the player is created, so it counts even when
			// AudioUtil.play returns null. The audio file is resolved against page.path(), not
			// sectionPath.
			if (tap.getType().equals("Audio") && tap.isAutoPlay()) {
				AnalyticsTracker.getInstance().readerAudioPlay(sub.getName());

				File file = new File(page.path(), tap.getUrl());
				final MediaPlayer player = AudioUtil.play(file);

				if (player != null) {
					pageView.doAfter(new Command() {
						@Override public void execute() {
							player.start();
						}
					});
					// Stopping and releasing on teardown frees the player once the page goes away.
					pageView.doOnTearDown(new Command() {
						@Override public void execute() {
							player.stop();
							player.release();
						}
					});
				}
			}
		}

		return view;
	}

	/**
	 * Horizontal is checked first, so a sub flagged both ways scrolls horizontally. With neither
	 * flag it becomes a free scroller.
	 */
	private ViewGroup inflateScroll(Sub sub) {
		if (sub.isDistributeHorizontal()) {
			return inflateHorizontalScroll(sub);
		}
		if (sub.isDistributeVertical()) {
			return inflateVerticalScroll(sub);
		}
		return inflateScroller(sub);
	}

	/**
	 * Zoom limits are parsed with Float.parseFloat, so non-numeric text throws. The content rect
	 * starts as the sub's own rect and grows to enclose every child. For example, a sub at
	 * 0,0–100,100 with a child at 50,50–150,200 gives 0,0–150,200.
	 */
	private ViewGroup inflateScroller(Sub sub) {
		Scroller scroller = new Scroller(context);
		scroller.setSupportsPinch(sub.isZoomEnabled());

		if (!StringUtils.isEmpty(sub.getMaxZoom()))
			scroller.setMaxScale(Float.parseFloat(sub.getMaxZoom()));
		if (!StringUtils.isEmpty(sub.getMinZoom()))
			scroller.setMinScale(Float.parseFloat(sub.getMinZoom()));

		ViewContainer content = new ViewContainer(context, pageView, page, sub);
		RectF overralRect = this.generateRect(sub);
		for (Sub s : sub.subs()) {
			RectF frame = this.generateRect(s);
			overralRect.left = Math.min(overralRect.left, frame.left);
			overralRect.top = Math.min(overralRect.top, frame.top);
			overralRect.right = Math.max(overralRect.right, frame.right);
			overralRect.bottom = Math.max(overralRect.bottom, frame.bottom);
			AbsoluteLayout.LayoutParams p = LayoutParamsFactory.newAbsolute(frame);
			content.addView(inflate(s), p);
		}
		AbsoluteLayout.LayoutParams p = LayoutParamsFactory.newAbsolute(overralRect);
		scroller.addView(content, p);
		return scroller;
	}

	/**
	 * A child that hides hotspots on scroll gets a CloseAll tap before it is inflated, so its
	 * builder can see that tap. Children are stacked in a vertical LinearLayout sized from their
	 * rects.
	 */
	private ViewGroup inflateVerticalScroll(Sub sub) {
		ScrollViewVertical scrollView = new ScrollViewVertical(context);
		scrollView.setPaging(sub.isPaging());
		LinearLayout l = new LinearLayout(context);
		l.setOrientation(LinearLayout.VERTICAL);

		for (Sub s : sub.subs()) {
			if (s.isHideHotspotsOnScroll()) {
				Tap tapCloseAll = createTapCloseAll();
				s.setTapCloseAll(tapCloseAll);
			}

			View view = inflate(s);
			l.addView(view, LayoutParamsFactory.newLinear(generateRect(s)));
		}

		scrollView.setView(l);

		// Only the offset's y is used, truncated to int. An empty offset scrolls to 0.
		if (!StringUtils.isEmpty(sub.offset())) {
			Vector2D offset = Vector2D.from(sub.offset());
			scrollView.scrollWhenAvailable((int) offset.y);
		} else {
			scrollView.scrollWhenAvailable(0);
		}

		return scrollView;
	}

	/**
	 * Mirrors inflateVerticalScroll but lays children out horizontally and uses the offset's x.
	 * When hasBackgroundColor is set, the background is always black.
	 */
	private ViewGroup inflateHorizontalScroll(Sub sub) {
		ScrollViewHorizontal scrollView = new ScrollViewHorizontal(context);
		scrollView.setPaging(sub.isPaging());
		LinearLayout l = new LinearLayout(context);
		l.setOrientation(LinearLayout.HORIZONTAL);

		if (sub.hasBackgroundColor())
			l.setBackgroundColor(Color.BLACK);

		for (Sub s : sub.subs()) {
			if (s.isHideHotspotsOnScroll()) {
				Tap tapCloseAll = createTapCloseAll();
				s.setTapCloseAll(tapCloseAll);
			}

			View view = inflate(s);
			l.addView(view, LayoutParamsFactory.newLinear(generateRect(s)));
		}

		scrollView.setView(l);

		if (!StringUtils.isEmpty(sub.offset())) {
			Vector2D offset = Vector2D.from(sub.offset());
			scrollView.scrollWhenAvailable((int) offset.x);
		} else {
			scrollView.scrollWhenAvailable(0);
		}

		return scrollView;
	}

	/**
	 * Rects without "%" are parsed by BoundsUtils and stored on the sub, and the sub's xywh is
	 * returned. Otherwise each of the four comma-separated fields may be a percentage or an
	 * absolute value, and fewer than four fields throws. Percentages scale by the parent's size,
	 * or for a root sub by the display size with 42 subtracted from the height. The third and
	 * fourth fields are a width and height, turned into right and bottom by adding left and top.
	 */
	public RectF generateRect(Sub sub) {
		RectF rect;

		if (!sub.rect().contains("%")) {
			rect = BoundsUtils.xywh(sub.rect());
			sub.setBounds(rect);
			rect = sub.xywh();

		} else {
			String[] bounds = sub.rect().split("[,]");
			String xRect = StringUtils.trim(bounds[0]);
			String yRect = StringUtils.trim(bounds[1]);
			String wRect = StringUtils.trim(bounds[2]);
			String hRect = StringUtils.trim(bounds[3]);

			rect = new RectF();
			sub.setBounds(rect);

			int width, height;

			if (sub.parent() == null) {
				WindowManager mng = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				width = mng.getDefaultDisplay().getWidth();
				height = mng.getDefaultDisplay().getHeight() - 42;
			} else {
				width = (int) sub.parent().xywh().width();
				height = (int) sub.parent().xywh().height();
			}

			// With a parent of 800x600 and rect "10%,50%,25%,100", left is 80, top is 300, right
			// is 200+80=280, and bottom is 100+300=400.
			rect.left = getValue(xRect, width);
			rect.top = getValue(yRect, height);

			rect.right = getValue(wRect, width) + rect.left;
			// sub.ratio() must parse as a float. For example, a width of 200 and a ratio of "2"
			// give a height of 100 below top.
			if (hRect.contains("x")) {
				// An "x" in the height derives the height from the width divided by the sub's
				// ratio.
				rect.bottom = rect.width() / Float.parseFloat(sub.ratio()) + rect.top;
			} else {
				rect.bottom = getValue(hRect, height) + rect.top;
			}
		}

		return rect;
	}

	/**
	 * Strips only the percent sign and scales s by the number divided by 100, so "25%" of 800 is
	 * 200. Text without "%" is returned as its own float value, and s is ignored.
	 */
	public float getValue(String value, float s) {
		if (!value.contains("%")) {
			return Float.parseFloat(value);
		}

		float measure = Float.parseFloat(value.replace("%", ""));

		return (s * measure) / 100;
	}

}
