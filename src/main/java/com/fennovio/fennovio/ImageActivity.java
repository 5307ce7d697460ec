/*
 * Shows one image, fetched by Glide from the "image_url" intent extra, in a zoomable
 * TouchImageView on a black status bar. Load success and failure are only logged, and tapping the
 * separate image view, when the layout has one, closes the screen.
 */
package com.fennovio.fennovio;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fennovio.fennovio.Notification.NotificationFilterActivity;
import com.fennovio.fennovio.util.WindowUtils;
import com.ortiz.touchview.TouchImageView;

public class ImageActivity extends NotificationFilterActivity {
    private TouchImageView touchImageView;
    private ImageView imageView;

    private String imageUrl;

    /**
     * Both listener callbacks return false, so Glide still does its normal handling and puts the
     * image or its error drawable into touchImageView; the listener only adds log lines.
     */
    private void loadImage() {
        RequestBuilder<Drawable> requestBuilder = Glide.with(ImageActivity.this).load(imageUrl);
        requestBuilder.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                Log.i("ImageActivity", "onLoadFailed: " + imageUrl);
                Log.i("ImageActivity", "GlideException: " + e.getLocalizedMessage());
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                Log.i("ImageActivity", "onResourceReady: " + imageUrl);
                return false;
            }
        });
        requestBuilder.into(touchImageView);
    }

    protected void initRootView() {
        anchorView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        // A missing extra leaves imageUrl null, and that null model is handed straight to Glide.
        imageUrl = getIntent().getStringExtra("image_url");
        initRootView();
        Log.i("ImageActivity", "Image uri: " + imageUrl);
        touchImageView = findViewById(R.id.touch_image_view);
        loadImage();
        imageView = findViewById(R.id.image_view);
        // The click-to-close view is optional: findViewById returns null when the layout has no
        // R.id.image_view, and then no listener is set.
        if (imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
            WindowUtils.setStatusBarColor(this, R.color.black_image_background);
    }

    /**
     * Empty, so a login-required event leaves this screen as it is.
     */
    @Override
    public void onLoginRequired() {
    }
}
