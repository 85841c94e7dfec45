package com.jalvomex.ostdragonball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildSetupTest {
    @Test
    public void glideTakesItsOptionsFromTheModuleTheManifestNames() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }

    @Test
    public void trackListDropsItsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        root.addView(list);
        assertNotNull(list.getAdapter());
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
