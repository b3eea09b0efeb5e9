/*
 * Builds a bottom bar with two tab buttons, one opening the publisher's library and one its
 * my-library view. Each button sits over a coloured background view that slides to mark the
 * selected tab. A click lowers the download background and plays one shared slide-up animation on
 * the clicked tab's background and a bounce on the other. It also records the choice in the static
 * sessionActivity; only when the slide ends does the listener restyle the buttons and call the
 * NewsstandController. Sizes and offsets come from ScreenInfo in four cases tested in order: large
 * portrait wider than 650, large landscape wider than 1024, HD, and all others.
 * setNewsstandController must be called before the first click finishes animating.
 */
package br.com.galvidor.shelves.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.newsstand.NewsstandController;
import br.com.galvidor.shelves.application.ShelfSpec;

public class DefaultBottomBar extends Fragment implements BottomBarFragment {
	
	private NewsstandController controller;

	private FrameLayout bottomBar;
	private FrameLayout linearBottomBar;
	private Button downloadBtn;
	private Button libraryBtn;
	private View downloadViewBackground;
	private View libraryViewBackground;
	/**
	 * Static, so the last choice is shared by every instance; 1 means the library tab, 2 the
	 * my-library tab, and any other value makes the animation end handler do nothing.
	 */
	public static int sessionActivity;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		final LinearLayout layout_2 = (LinearLayout) inflater.inflate(R.layout.default_bottom_bar, null);


		bottomBar = (FrameLayout) layout_2.findViewById(R.id.bottom_bar_menu);
		linearBottomBar = (FrameLayout) layout_2.findViewById(R.id.linear_bar_menu);
		bottomBar.setBackgroundColor(Color.parseColor(getString(R.string.BottomBarBackground)));


		RelativeLayout downloadBtnGroup = new RelativeLayout(getActivity());
		downloadViewBackground = new View(downloadBtnGroup.getContext());
		downloadViewBackground.setBackgroundColor(Color.parseColor(getString(R.string.buttonsBackground)));
	
			// HD sizes here are double the others, e.g. 200 by 90 against 100 by 45.
			if (ScreenInfo.isHD()) {
				downloadViewBackground.setLayoutParams(new ViewGroup.LayoutParams(200, 90));
			} else{
				downloadViewBackground.setLayoutParams(new ViewGroup.LayoutParams(100, 45));
			} 
			
			// The HD test comes after the two large-screen tests, so a large HD screen that passes
			// a width test takes the large-screen layout, not the HD one.
			if((ScreenInfo.isPortrait()) && (ScreenInfo.isLarge()) && (ScreenInfo.screenWidth() > 650)){
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(230, 60);

				linearBottomBar.setLayoutParams(lp);

				linearBottomBar.setX(300);
				linearBottomBar.setY(10);
				downloadViewBackground.setY(30);
			} else if((ScreenInfo.isLandscape()) && (ScreenInfo.isLarge()) && (ScreenInfo.screenWidth() > 1024)){
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(230, 60);

				linearBottomBar.setLayoutParams(lp);

				linearBottomBar.setX(510);
				linearBottomBar.setY(10);

				downloadViewBackground.setY(30);
			} else if(ScreenInfo.isHD()){
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(800, 120);

				linearBottomBar.setLayoutParams(lp);

                if(ScreenInfo.isPortrait()){
					linearBottomBar.setX(600);
				} else {
					linearBottomBar.setX(1100);
				}
				linearBottomBar.setY(10);

				downloadViewBackground.setY(100);
			}  else 
			{
				downloadViewBackground.setY(50);
			} 
			
			// The offsets 30 (HD) and 15 are the raised, selected position, while the library
			// background starts at the lowered 110 or 55, so the download tab appears selected on
			// creation.
			if (ScreenInfo.isHD()) {
				downloadViewBackground.setTranslationY(30);
			} else{
				downloadViewBackground.setTranslationY(15);
			} 
			
			downloadBtnGroup.addView(downloadViewBackground);

			downloadBtn = new Button(downloadBtnGroup.getContext());
			downloadBtn.setBackgroundColor(Color.TRANSPARENT);
			downloadBtn.setTextColor(Color.BLACK);
			downloadBtn.setAlpha(1);
			downloadBtn.setText(R.string.library_name);
			
			if((ScreenInfo.isPortrait()) && (ScreenInfo.isLarge()) && (ScreenInfo.screenWidth() > 650)){
				downloadBtn.setY(7);
			} else if((ScreenInfo.isLandscape()) && (ScreenInfo.isLarge()) && (ScreenInfo.screenWidth() > 1024)){
				downloadBtn.setY(7);
			} else if(ScreenInfo.isHD()){
				downloadBtn.setY(20);
			} else {
				downloadBtn.setY(10);
			} 

			// One AnimationSet serves both buttons and is started on whichever background was
			// clicked; fillAfter keeps that background raised after the 500 ms slide instead of
			// snapping back.
			final AnimationSet animation = new AnimationSet(true); 

			final TranslateAnimation translateAnimation;
			if (ScreenInfo.isHD()) {
				// Worked example on HD: reset() puts the download background at translationY 110,
				// and this slide of -80 leaves it at 30, the same as its initial selected offset;
				// on other screens 55 minus 40 gives 15.
				translateAnimation = new TranslateAnimation(0,0,0,-80);
			} else {
				translateAnimation = new TranslateAnimation(0,0,0,-40);
			} 
			
			translateAnimation.setDuration(500);

			animation.addAnimation(translateAnimation);
			animation.setFillEnabled(true);
			animation.setFillAfter(true);
			animation.setRepeatCount(0);

			animation.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationEnd(Animation animation2) {

					// sessionActivity is read when the slide ends, about 500 ms after the click,
					// and the controller is only called from here.
					if(sessionActivity == 1){
						downloadBtn.setAlpha(1);
						libraryBtn.setAlpha((float) 0.5);
						downloadBtn.setTextColor(Color.BLACK);
						libraryBtn.setTextColor(Color.WHITE);
						controller.showLibraryOf(defaultPublisher());
					} else if(sessionActivity == 2){
						libraryBtn.setAlpha(1);
						downloadBtn.setAlpha((float) 0.5);
						libraryBtn.setTextColor(Color.BLACK);
						downloadBtn.setTextColor(Color.WHITE);
						controller.showMyLibraryOf(defaultPublisher());
					}

				}

				public void onAnimationRepeat(Animation animation2) {}

				@Override
				public void onAnimationStart(Animation animation2) {}});


			downloadBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){

					// reset() lowers only the download background; the library background keeps
					// its fixed lowered translation and looks raised only while the animation fill
					// holds.
					reset();

					downloadViewBackground.startAnimation(animation);
					// Written after the animation starts, but the end handler runs later on the UI
					// thread, so it sees this value.
					sessionActivity = 1;
					
					
					// This bounce has no fill, so the library background ends back at its lowered
					// layout position.
					final TranslateAnimation translateAnimation = new TranslateAnimation(0,0,-40,20);
					
					translateAnimation.setDuration(500);
					
					libraryViewBackground.startAnimation(translateAnimation);

				}
			});

			if (ScreenInfo.isHD()) {
				downloadBtn.setLayoutParams(new ViewGroup.LayoutParams(200, 120));
			} else{
				downloadBtn.setLayoutParams(new ViewGroup.LayoutParams(100, 60));
			} 
			
			downloadBtnGroup.addView(downloadBtn);
			downloadBtnGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			// The same view as linearBottomBar; both button groups are added to it in order.
			ViewGroup downloadMenu = (ViewGroup) layout_2.findViewById(R.id.linear_bar_menu);
			downloadMenu.addView(downloadBtnGroup);


		RelativeLayout libraryBtnGroup = new RelativeLayout(getActivity());
		// The backgrounds and the library button are built with the download group's context,
		// which is the fragment's activity.
		libraryViewBackground = new View(downloadBtnGroup.getContext());
		libraryViewBackground.setBackgroundColor(Color.parseColor(getString(R.string.buttonsBackground)));

			if((ScreenInfo.isPortrait()) && (ScreenInfo.isLarge()) && (ScreenInfo.screenWidth() > 650)){
				libraryViewBackground.setLayoutParams(new ViewGroup.LayoutParams(120, 45));
				libraryViewBackground.setY(30);
			} else if((ScreenInfo.isLandscape()) && (ScreenInfo.isLarge()) && (ScreenInfo.screenWidth() > 1024)){
				libraryViewBackground.setLayoutParams(new ViewGroup.LayoutParams(120, 45));
				libraryViewBackground.setY(30);
			} else if(ScreenInfo.isHD()){
				libraryViewBackground.setLayoutParams(new ViewGroup.LayoutParams(200, 120));
				libraryViewBackground.setY(50);
				// In the HD case the background and the button both get x 100, so the button stays
				// over its background.
				libraryViewBackground.setX(100);
			} else{
				libraryViewBackground.setLayoutParams(new ViewGroup.LayoutParams(100, 45));
				libraryViewBackground.setY(50);
			} 
			
			if (ScreenInfo.isHD()) {
				libraryViewBackground.setTranslationY(110);
			} else{
				libraryViewBackground.setTranslationY(55);
			} 
			
			libraryBtnGroup.addView(libraryViewBackground);

			libraryBtn = new Button(downloadBtnGroup.getContext());		
			libraryBtn.setBackgroundColor(Color.TRANSPARENT);
			libraryBtn.setTextColor(Color.WHITE);
			libraryBtn.setAlpha((float) 0.5);
			libraryBtn.setText(R.string.my_library_name);
			
			if((ScreenInfo.isPortrait()) && (ScreenInfo.isLarge()) && (ScreenInfo.screenWidth() > 650)){
				libraryBtn.setY(7);
			} else if((ScreenInfo.isLandscape()) && (ScreenInfo.isLarge()) && (ScreenInfo.screenWidth() > 1024)){
				libraryBtn.setY(7);
			} else if(ScreenInfo.isHD()){
				libraryBtn.setY(20);
			} else {
				libraryBtn.setY(10);
			} 



			libraryBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){

					// reset() lowers the download background first, so the bounce below starts
					// from the lowered offset, while the library background slides up 80 or 40
					// from its fixed 110 or 55.
					reset();

					libraryViewBackground.startAnimation(animation);
					sessionActivity = 2;
	
					final TranslateAnimation translateAnimation = new TranslateAnimation(0,0,-40,20);
					
					translateAnimation.setDuration(500);
					
					downloadViewBackground.startAnimation(translateAnimation);
					 
				}
			});

			
			if((ScreenInfo.isPortrait()) && (ScreenInfo.isLarge()) && (ScreenInfo.screenWidth() > 650)){
				libraryBtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 60));
			} else if((ScreenInfo.isLandscape()) && (ScreenInfo.isLarge()) && (ScreenInfo.screenWidth() > 1024)){
				libraryBtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 60));
			} else if(ScreenInfo.isHD()){
				libraryBtn.setLayoutParams(new ViewGroup.LayoutParams(200, 120));
				libraryBtn.setX(100);
			} else{
				libraryBtn.setLayoutParams(new ViewGroup.LayoutParams(100, 60));
			} 
			
			libraryBtnGroup.addView(libraryBtn);
			libraryBtnGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			// Shifts the second group to the right of the first inside the shared bar.
			libraryBtnGroup.setX(110);
			ViewGroup libraryMenu = (ViewGroup) layout_2.findViewById(R.id.linear_bar_menu);
			libraryMenu.addView(libraryBtnGroup);
		
		return layout_2;    	
	}

	/**
	 * Puts the download background back to the lowered offset, 110 on HD or 55 otherwise, matching
	 * the library background, so the next slide-up of 80 or 40 ends at the raised 30 or 15.
	 */
	private void reset(){
		if (ScreenInfo.isHD()) {
			downloadViewBackground.setTranslationY(110);
		} else{
			downloadViewBackground.setTranslationY(55);
		} 
	}
	

	@Override
	public void switchToView(int toolbarId, long publisher) {
		
		// Both arguments are ignored: this always simulates a tap on the my-library button, which
		// leads to showMyLibraryOf once the animation ends.
		libraryBtn.performClick();

	}

	@Override
	public void reauthenticate(Activity activity) {}

	@Override
	public long defaultPublisher() {
		// The publisher comes from the global ShelfSpec, not from either tab.
		return ShelfSpec.get().publisherId();
	}

	public void setNewsstandController(NewsstandController controller) {
		this.controller = controller;
	}
}
