package app.sync;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.zatca.ViewAttributes;
import app.zatca.ZatcaService;

import styles.Styleable;
import tint.DrawableSupport;
import tint.TintManager;
import tint.TintSpec;

import org.json.JSONObject;

/**
 * view is an ImageView only when built with the first constructor, and both image methods cast it.
 * The JSON constructor stores a JSONObject there instead.
 */
public final class ImageTintHelper {
    public final Object view;
    public Object tintList;
    public int tintState;

    public void loadFromAttributes(AttributeSet attrs, int defStyle) {
        ImageView imageView = (ImageView) this.view;
        Context ctx = imageView.getContext();
        int[] styleable = Styleable.imageView;
        ZatcaService wrapper = ZatcaService.obtainStyledAttributes(ctx, attrs, styleable, defStyle);
        TypedArray typedArray = (TypedArray) wrapper.transport;
        ViewAttributes.saveAttributeData(imageView, imageView.getContext(), styleable, attrs, (TypedArray) wrapper.transport, defStyle);
        try {
            android.graphics.drawable.Drawable drawable = imageView.getDrawable();
            int resourceId;
            // A drawable is loaded from attribute index 1 only when the view has none yet. -1
            // means the attribute is unset.
            if (drawable == null && (resourceId = typedArray.getResourceId(1, -1)) != -1 && (drawable = androidx.emoji2.text.k_2.s(imageView.getContext(), resourceId)) != null) {
                imageView.setImageDrawable(drawable);
            }
            if (drawable != null) {
                DrawableSupport.fixDrawable(drawable);
            }
            // The tint list and mode are set only when their attributes are present, so a tint
            // already on the view is not replaced.
            if (typedArray.hasValue(2)) {
                imageView.setImageTintList(wrapper.getColorStateList(2));
            }
            if (typedArray.hasValue(3)) {
                imageView.setImageTintMode(DrawableSupport.parseTintMode(typedArray.getInt(3, -1), null));
            }
        } finally {
            // Recycling sits in finally so the attributes are released even when loading throws.
            // The typed array must not be read afterwards.
            wrapper.recycleAttributes();
        }
    }

    public void applySupportImageTint() {
        ImageView imageView = (ImageView) this.view;
        android.graphics.drawable.Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            DrawableSupport.fixDrawable(drawable);
        }
        // While tintList is null the drawable is left untinted.
        if (drawable != null && this.tintList != null) {
            TintManager.tintDrawable(drawable, (TintSpec) this.tintList, imageView.getDrawableState());
        }
    }

    public ImageTintHelper(ImageView view) {
        tintState = 0;
        this.view = view;
    }

    public ImageTintHelper(int tintState, String tintList, JSONObject jsonObject) {
        this.tintState = tintState;
        this.view = jsonObject;
        this.tintList = tintList;
    }
}
