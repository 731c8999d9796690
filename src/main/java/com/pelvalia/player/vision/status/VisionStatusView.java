/*
 * Shows vision search progress as three step icons plus two transition slots. setState picks an
 * image for each step and shows at most one transition slot, which displays a single cached
 * AnimationDrawable. States without a visible transition drop that cached drawable, so the next
 * transition fetches it from resources again. The animation is started at the end of setState only
 * while a transition is showing.
 */
package com.pelvalia.player.vision.status;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvalia.player.R;

public class VisionStatusView extends RelativeLayout {

    /**
     * Step icons show the result of each stage, and the transition icons host the animation.
     */
    private ImageView step1Icon, step2Icon, step3Icon, transition1Icon, transition2Icon;

    /**
     * Shared by both transition slots. It is null whenever no transition is showing.
     */
    private AnimationDrawable transitionAnimation;

    public VisionStatusView(Context context) {
        this(context, null);
    }

    public VisionStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VisionStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setBackgroundColor(getResources().getColor(R.color.vision_ar_overlay_bar));

        // Inflates into this view itself, so the findViewById lookups below search the inflated
        // children.
        inflate(context, R.layout.layar_view_vision_status, this);

        step1Icon =  (ImageView) findViewById(R.id.status_step_1);
        step2Icon =  (ImageView) findViewById(R.id.status_step_2);
        step3Icon =  (ImageView) findViewById(R.id.status_step_3);
        transition1Icon = (ImageView) findViewById(R.id.status_transition_1);
        transition2Icon = (ImageView) findViewById(R.id.status_transition_2);
    }

    public void setState(VisionState state) {
        // Every branch sets all three step images and both transition slots, so the result does
        // not depend on the previous state.
        switch (state) {
            case ANALYZING:
                step1Icon.setImageResource(R.drawable.vision_status_active);
                step2Icon.setImageResource(R.drawable.vision_status_inactive);
                step3Icon.setImageResource(R.drawable.vision_status_inactive_ok);
                // The other slot is hidden before this one is shown, so the shared drawable is
                // detached from one view before it is set on the next.
                hideIcon(transition2Icon);
                showTransition(transition1Icon);
                break;
            case SEARCH_FAILED:
                step1Icon.setImageResource(R.drawable.vision_status_active);
                step2Icon.setImageResource(R.drawable.vision_status_fail);
                step3Icon.setImageResource(R.drawable.vision_status_inactive_ok);
                hideIcon(transition1Icon);
                hideIcon(transition2Icon);
                // Dropping the reference makes the next showTransition load the drawable from
                // resources instead of reusing this one.
                transitionAnimation = null;
                break;
            case LOADING_CONTENT:
                step1Icon.setImageResource(R.drawable.vision_status_active);
                step2Icon.setImageResource(R.drawable.vision_status_active);
                step3Icon.setImageResource(R.drawable.vision_status_inactive_ok);
                hideIcon(transition1Icon);
                showTransition(transition2Icon);
                break;
            case FAILED:
                step1Icon.setImageResource(R.drawable.vision_status_active);
                step2Icon.setImageResource(R.drawable.vision_status_active);
                step3Icon.setImageResource(R.drawable.vision_status_fail);
                hideIcon(transition1Icon);
                hideIcon(transition2Icon);
                transitionAnimation = null;
                break;
            case SUCCESS:
                step1Icon.setImageResource(R.drawable.vision_status_active);
                step2Icon.setImageResource(R.drawable.vision_status_active);
                step3Icon.setImageResource(R.drawable.vision_status_ok);
                hideIcon(transition1Icon);
                hideIcon(transition2Icon);
                transitionAnimation = null;
                break;
            // Covers NONE: all steps inactive and no transition.
            default:
                step1Icon.setImageResource(R.drawable.vision_status_inactive);
                step2Icon.setImageResource(R.drawable.vision_status_inactive);
                step3Icon.setImageResource(R.drawable.vision_status_inactive_ok);
                hideIcon(transition1Icon);
                hideIcon(transition2Icon);
                transitionAnimation = null;
                break;
        }

        // Only ANALYZING and LOADING_CONTENT leave this non-null, so the animation runs only while
        // a transition slot is visible.
        if (transitionAnimation != null) {
            transitionAnimation.start();
        }
    }

    private void showTransition(ImageView transition) {
        transition.setVisibility(View.VISIBLE);
        transition.setImageDrawable(getTransitionAnimation());
    }

    private void hideIcon(ImageView icon) {
        // GONE removes the slot from layout, and the null drawable detaches the shared animation
        // from it.
        icon.setVisibility(View.GONE);
        icon.setImageDrawable(null);
    }

    private AnimationDrawable getTransitionAnimation() {
        if (transitionAnimation == null) {
            // The resource is cast to AnimationDrawable, so it must be an animation-list drawable.
            transitionAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.vision_status_transition_animation);
        }
        return transitionAnimation;
    }
}
