// Wrapper handing on to com.nineoldandroids.animation: a value animator.
package io.dcloud.nineoldandroids.animation;

public class ValueAnimator extends Animator {
	private final com.nineoldandroids.animation.ValueAnimator mAnimator;

	private ValueAnimator(com.nineoldandroids.animation.ValueAnimator animator) {
		mAnimator = animator;
	}

	public static ValueAnimator ofInt(int... values) {
		return new ValueAnimator(com.nineoldandroids.animation.ValueAnimator.ofInt(values));
	}

	public void addListener(final Animator.AnimatorListener listener) {
		mAnimator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
				listener.onAnimationStart(ValueAnimator.this);
			}

			@Override
			public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
				listener.onAnimationEnd(ValueAnimator.this);
			}

			@Override
			public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
				listener.onAnimationCancel(ValueAnimator.this);
			}

			@Override
			public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
				listener.onAnimationRepeat(ValueAnimator.this);
			}
		});
	}

	public void addUpdateListener(final AnimatorUpdateListener listener) {
		mAnimator.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
				listener.onAnimationUpdate(ValueAnimator.this);
			}
		});
	}

	public void cancel() {
		mAnimator.cancel();
	}

	public Object getAnimatedValue() {
		return mAnimator.getAnimatedValue();
	}

	public boolean isRunning() {
		return mAnimator.isRunning();
	}

	public void setDuration(int duration) {
		mAnimator.setDuration(duration);
	}

	public void start() {
		mAnimator.start();
	}

	public interface AnimatorUpdateListener {
		void onAnimationUpdate(ValueAnimator animation);
	}
}
