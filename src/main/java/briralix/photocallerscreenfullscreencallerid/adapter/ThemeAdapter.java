/*
 * Shows theme previews in a list and marks the chosen one with a border view laid over it. The
 * choice is kept as an index under "theme_pos" in the "Caller_Screen" preferences. Each bind reads
 * that index back, so the border follows the store; a tap writes the new index and rebinds every
 * row, which moves the border. Row sizes are screen proportions measured once in the constructor.
 */
package briralix.photocallerscreenfullscreencallerid.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import briralix.photocallerscreenfullscreencallerid.R;

public class ThemeAdapter extends RecyclerView.Adapter {
    int[] themeIds;
    int themePos = 0;
    Context context;
    DisplayMetrics metrics;
    int screenWidth;
    int screenHeight;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public ThemeAdapter(Context context, int[] themeIds) {
        this.context = context;
        this.themeIds = themeIds;
        metrics = this.context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        prefs = context.getSharedPreferences("Caller_Screen", Context.MODE_PRIVATE);
        editor = prefs.edit();


    }

    @Override
    public int getItemCount() {
        return themeIds.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return createThemeHolder(parent, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindThemeHolder((ThemeHolder) holder, position);
    }

    public void bindThemeHolder(final ThemeHolder holder, final int position) {
        // Defaults to 0, so the first theme shows as chosen until a choice is stored.
        themePos = prefs.getInt("theme_pos", 0);
        if (themePos == position) {
            holder.selectedBorder.setVisibility(View.VISIBLE);

        } else {
            holder.selectedBorder.setVisibility(View.GONE);
        }
        // themeIds also gives the item count, so position is always a valid index here.
        holder.themeImage.setImageResource(themeIds[position]);

        // The whole row is tappable, not just the image.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                themePos = position;
                holder.selectedBorder.setVisibility(View.VISIBLE);
                // The index is stored before notifyDataSetChanged because each rebind decides the
                // border from "theme_pos", not from themePos.
                editor.putInt("theme_pos", position);
                editor.commit();
                editor.apply();
                notifyDataSetChanged();

            }
        });


    }

    public ThemeHolder createThemeHolder(ViewGroup parent, int viewType) {
        return new ThemeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_card_theme, parent, false));
    }

    /**
     * The image and the border get the same centred size, so the border sits exactly over the
     * preview.
     */
    public class ThemeHolder extends RecyclerView.ViewHolder {
        ImageView selectedBorder;
        ImageView themeImage;
        RelativeLayout itemLayout;

        public ThemeHolder(View view) {
            super(view);
            themeImage = view.findViewById(R.id.img);
            selectedBorder = view.findViewById(R.id.img1);
            itemLayout = view.findViewById(R.id.layout);
            RelativeLayout.LayoutParams imageLayoutParam = (RelativeLayout.LayoutParams) themeImage.getLayoutParams();
            // Keeps 999/1080 of the width and 240/1920 of the height: 999 by 240 pixels on a
            // 1080×1920 screen, and 666 by 160 on 720×1280.
            imageLayoutParam.width = screenWidth * 999 / 1080;
            imageLayoutParam.height = screenHeight * 240 / 1920;
            imageLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
            themeImage.setLayoutParams(imageLayoutParam);
            RelativeLayout.LayoutParams borderLayoutParam = (RelativeLayout.LayoutParams) selectedBorder.getLayoutParams();
            borderLayoutParam.width = screenWidth * 999 / 1080;
            borderLayoutParam.height = screenHeight * 240 / 1920;
            borderLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
            selectedBorder.setLayoutParams(borderLayoutParam);
        }
    }


}
