/*
 * Shows a grid of background thumbnails and marks the one whose index is stored under "bg_pos" in
 * the "Caller_Screen" preferences with a border view laid over it. Each bind reads that index
 * again, so the border follows the store rather than the last click. A tap shows the border at
 * once, rebinds every cell and passes the index to the hosting photo_Select_BG activity. Cells are
 * sized in proportion to the screen, which is measured once in the constructor.
 */
package briralix.photocallerscreenfullscreencallerid.adapter;

import android.annotation.SuppressLint;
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
import briralix.photocallerscreenfullscreencallerid.photo_Select_BG;

public class BgAdapter extends RecyclerView.Adapter {
    int[] backgroundIds;
    Context context;
    int[] thumbnailIds;
    DisplayMetrics metrics;
    int screenWidth;
    int screenHeight;
    /**
     * Starts at 1 but is overwritten from "bg_pos" on every bind, and 1 is also the default when
     * nothing is stored.
     */
    int selectedPos = 1;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;


    public BgAdapter(Context context, int[] thumbnailIds, int[] backgroundIds) {
        this.context = context;
        this.backgroundIds = backgroundIds;
        this.thumbnailIds = thumbnailIds;
        metrics = this.context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        prefs = this.context.getSharedPreferences("Caller_Screen", Context.MODE_PRIVATE);
        editor = prefs.edit();


    }

    @Override
    public int getItemCount() {
        // The item count comes from backgroundIds, not thumbnailIds. A position without a thumbnail
        // is caught when binding.
        return backgroundIds.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return createBgHolder(parent, i);
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBgHolder((BgHolder) holder, position);
    }

    @SuppressLint("WrongConstant")
    public void bindBgHolder(final BgHolder holder, final int position) {
        // The adapter never writes "bg_pos" itself, so after a tap the rebinds keep the border on
        // the clicked cell only once "bg_pos" holds that index.
        selectedPos = prefs.getInt("bg_pos", 1);
        if (selectedPos == position) {
            holder.selectedBorder.setVisibility(View.VISIBLE);

        } else {
            holder.selectedBorder.setVisibility(View.GONE);
        }
        if (selectedPos == 0 && position == 0) {
            holder.selectedBorder.setVisibility(View.VISIBLE);
        }

        try {
            // An index past the end of thumbnailIds is swallowed, and the holder keeps its recycled
            // image.
            holder.bgImage.setImageResource(thumbnailIds[position]);
        } catch (Exception e) {
        }
        holder.bgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPos = position;
                holder.selectedBorder.setVisibility(View.VISIBLE);
                // The rebinds this asks for run on a later layout pass and read "bg_pos" then. The
                // context must be a photo_Select_BG activity, or the cast below throws
                // ClassCastException on tap.
                notifyDataSetChanged();
                ((photo_Select_BG) context).selectBackground(position);
            }
        });

    }

    /**
     * Rebinds every cell, so the border follows the stored "bg_pos".
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * The view type is ignored, and every cell uses photo_card_bg.
     */
    public BgHolder createBgHolder(ViewGroup parent, int viewType) {
        return new BgHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_card_bg, parent, false));
    }


    /**
     * An inner class so it can read the adapter's screen size. The image and the border get
     * identical centred sizes, so the border lines up over the picture.
     */
    public class BgHolder extends RecyclerView.ViewHolder {
        ImageView bgImage;
        ImageView selectedBorder;

        public BgHolder(View view) {
            super(view);
            bgImage = view.findViewById(R.id.img_bg);
            selectedBorder = view.findViewById(R.id.img_bg1);
            RelativeLayout.LayoutParams bgImageLayoutParam = (RelativeLayout.LayoutParams) bgImage.getLayoutParams();
            // Keeps 510/1080 of the width and 726/1920 of the height, multiplying first so integer
            // division loses less; a 720×1280 screen gives 340 by 484 pixels.
            bgImageLayoutParam.width = screenWidth * 510 / 1080;
            bgImageLayoutParam.height = screenHeight * 726 / 1920;
            bgImageLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
            bgImage.setLayoutParams(bgImageLayoutParam);
            RelativeLayout.LayoutParams selectedBorderLayoutParms = (RelativeLayout.LayoutParams) selectedBorder.getLayoutParams();
            selectedBorderLayoutParms.width = screenWidth * 510 / 1080;
            selectedBorderLayoutParms.height = screenHeight * 726 / 1920;
            selectedBorderLayoutParms.addRule(RelativeLayout.CENTER_IN_PARENT);
            selectedBorder.setLayoutParams(selectedBorderLayoutParms);


        }
    }


}
