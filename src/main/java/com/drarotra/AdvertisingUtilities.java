/*
 * Keeps one shared RelativeLayout that ad views sit in and that is laid over the activity's
 * content at full size. get_cleaned_activity_layout creates the layout lazily or detaches it from
 * its current parent, and add_layout_to_unity then attaches it. The remaining static methods
 * change that same layout's gravity, children and visibility. Each of them does nothing while the
 * layout has not yet been created.
 */
package com.drarotra;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class AdvertisingUtilities
{
    /**
     * Selects the vertical gravity in set_layout_position; both values also center the children
     * horizontally.
     */
    public enum ViewPosition
    {
        Bottom,
        Top,
    }

    /**
     * Created by the first get_cleaned_activity_layout call and then reused, so views added to it
     * persist across later calls.
     */
    private static RelativeLayout s_activity_layout;

    //=================================================================================================================
    // Layout that's overlaid on the top of Unity Activity
    //=================================================================================================================
    public static RelativeLayout get_cleaned_activity_layout()
    {
        // On the first call the layout is built from the current activity.
        if(s_activity_layout == null)
        {
            s_activity_layout = new RelativeLayout(NativeUtilities.get_activity());
        }
        else
        {
            // Detaching lets the caller add the layout again without the view already having a
            // parent; its children are kept. The parent, when there is one, is assumed to be a
            // FrameLayout, or the cast throws.
            final FrameLayout parent = (FrameLayout)s_activity_layout.getParent();

            if(parent != null)
            {
                parent.removeView(s_activity_layout);
            }
        }


        return s_activity_layout;
    }

    public static void set_layout_position(ViewPosition position)
    {
        int gravity = 0;

        // A null position throws here; the initial zero is replaced by both enum cases.
        switch (position)
        {
            case Top:
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case Bottom:
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
        }
        NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "Advertising Utilities: Setting Gravity to " + position.toString());
        // The gravity is not stored anywhere else, so calling this before the layout exists has no
        // effect beyond the log.
        if(s_activity_layout != null)
        {
            s_activity_layout.setGravity(gravity);
        }
    }

    public static void add_layout_to_unity(RelativeLayout ad_layout)
    {
        if(ad_layout != null)
        {
            NativeUtilities.get_activity().addContentView(ad_layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public static void remove_layout_view(View view)
    {
        if(s_activity_layout != null)
        {
            s_activity_layout.removeView(view);
        }
    }

    public static void reset_activity_layout()
    {
        if(s_activity_layout != null)
        {
            s_activity_layout.removeAllViews();
            s_activity_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears and hides only when ad_view is still a child, so a view that was already replaced
     * cannot wipe the current content.
     */
    public static void reset_activity_layout(View ad_view)
    {
        if(s_activity_layout != null && s_activity_layout.indexOfChild(ad_view) != -1)
        {
            s_activity_layout.removeAllViews();
            s_activity_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Unboxing a null Boolean throws.
     */
    public static void set_activity_layout_visible(Boolean visible)
    {
        if(s_activity_layout != null)
        {
            if (visible)
            {
                s_activity_layout.setVisibility(View.VISIBLE);
            }
            else
            {
                s_activity_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the layout's own visibility and its direct children are checked. A layout with no
     * children returns true.
     */
    public static boolean activity_layout_children_visible()
    {
        if(s_activity_layout == null)
        {
            NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "Advertising Utilities: activity_layout_children_visible layout not present");
            return false;
        }
        else if(s_activity_layout.getVisibility() != View.VISIBLE)
        {
            NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "Advertising Utilities: activity_layout_children_visible layout not visible");
            return false;
        }

        Boolean children_visible = true;

        int child_count = s_activity_layout.getChildCount();
        // The loop keeps going after the first hidden child, so every hidden child is logged.
        for (int index = 0; index < child_count; index++)
        {
            final View child = s_activity_layout.getChildAt(index);

            if(child.getVisibility() != View.VISIBLE)
            {
                NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "Advertising Utilities: activity_layout_children_visible view not visible Application : " + child.getContentDescription());
                children_visible = false;
            }
        }

        return children_visible;
    }
}
