/*
 * An AnimationListener whose three callbacks do nothing, so a subclass overrides only the ones it
 * needs.
 */
package br.com.galvidor.commons.anim;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

public class AnimationListenerAdapter implements AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
