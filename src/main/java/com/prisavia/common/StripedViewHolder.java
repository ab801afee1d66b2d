package com.prisavia.common;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;
import com.prisavia.woad.RowHolder;

/**
 * Base for row adapters that stripe alternating rows with colors taken from the active
 * theme, with tinted variants for selected rows. The colors are resolved once at construction.
 */
public abstract class StripedViewHolder extends RecyclerView.Adapter {
    private final int backgroundColor;
    private final int stripeColor;
    private final int selectedColor;
    private final int selectedStripeColor;

    /**
     * The four colors are fixed for the holder's lifetime, so a theme change only takes effect on
     * newly created holders.
     */
    public StripedViewHolder(Context context) {
        int colorSelected = MainActivity.resolveThemeColor(context, R.attr.colorPrimaryDark, 0x03DAC6);
        backgroundColor = MainActivity.resolveThemeColor(context, android.R.attr.colorBackground, Color.BLACK);
        int textColorPrimary = MainActivity.resolveThemeColor(context, android.R.attr.textColorPrimary, Color.WHITE);
        // Stripe rows are the background blended slightly towards the primary text color.
        float offset = 0.16f;
        int brightOnTextDirection = ColorUtils.blendARGB(backgroundColor, textColorPrimary, offset);
        stripeColor = brightOnTextDirection;
        // Selected rows move 40% towards the selection color. The stripe variant starts from the
        // stripe color, so alternation stays visible on selected rows.
        selectedColor = ColorUtils.blendARGB(backgroundColor, colorSelected, 0.40f);
        selectedStripeColor = ColorUtils.blendARGB(brightOnTextDirection, colorSelected, 0.40f);
    }

    /**
     * Apply the row stripe + selection tint to the given holder.
     */
    public void applyRowStripe(RowHolder holder, int position, boolean isSelected) {
        // Even positions, starting at 0, use the plain background and odd positions the stripe.
        // Every call assigns a color, so a row never keeps the color it had at another position.
        int color;
        if (isSelected)
            color = ((position % 2) == 0) ? selectedColor: selectedStripeColor;
        else
            color = ((position % 2) == 0) ? backgroundColor: stripeColor;
        holder.getTableRow().setBackgroundColor(color);
    }
}
