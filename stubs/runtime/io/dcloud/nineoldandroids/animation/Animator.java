// Wrapper handing on to com.nineoldandroids.animation: base of the animators.
package io.dcloud.nineoldandroids.animation;

public abstract class Animator {

	public interface AnimatorListener {
		void onAnimationCancel(Animator animation);

		void onAnimationEnd(Animator animation);

		void onAnimationRepeat(Animator animation);

		void onAnimationStart(Animator animation);
	}
}
