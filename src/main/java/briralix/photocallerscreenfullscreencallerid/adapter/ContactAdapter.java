/*
 * Lists contacts under section headers. Each row shows a name and number with the contact's photo,
 * a default picture or a coloured letter icon, and a tap on a contact row places a phone call.
 * getItemViewType, onCreateViewHolder and onBindViewHolder all split on CallerInfo.isEnabled():
 * enabled entries become header rows showing getStatus(), and the others become contact rows.
 * getSectionTitle feeds the fast-scroll bubble from the same list. Row sizes are proportions of
 * the screen size, held in static fields that the constructor and each ContactHolder refresh.
 */
package briralix.photocallerscreenfullscreencallerid.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import briralix.photocallerscreenfullscreencallerid.R;
import briralix.photocallerscreenfullscreencallerid.model.CallerInfo;

import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;

public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionTitleProvider {

    /**
     * Static, so every ContactAdapter and every holder share one set of values, and the last
     * writer wins.
     */
    static DisplayMetrics metrics;
    static int screenWidth;
    static int screenHeight;
    private static final Random random = new Random();
    int[] colors;
    Bitmap defaultBitmap;
    /**
     * Holds the initial of the row being bound; it is overwritten on each contact bind and read
     * only within that bind.
     */
    Character lastInitial;
    WeakReference<Context> contextRef;
    Context context;
    List<CallerInfo> contacts;

    //constructor
    public ContactAdapter(Context context, List<CallerInfo> list) {
        this.contextRef = new WeakReference<Context>(this.context);
        this.context = context;
        this.contacts = list;
        this.metrics = this.context.getResources().getDisplayMetrics();
        this.screenHeight = metrics.heightPixels;
        this.screenWidth = metrics.widthPixels;
        this.colors = this.context.getResources().getIntArray(R.array.colors);
        // Fallback picture for contacts that have no photo and whose name does not start with a
        // letter.
        this.defaultBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.u);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A disabled entry is a contact row (type 1), and an enabled one is a header (type 0).
        if (!contacts.get(position).isEnabled()) {
            return 1;
        } else return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        if (i == 0) {
            return new HeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item_header_title, parent, false));
        } else
            return new ContactHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_card_contactname, parent, false), context);
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // With no context nothing is bound, and a recycled holder keeps its previous content.
        if (context != null) {
            if (getItemViewType(position) == 0) {
                ((HeaderHolder) holder).headerTitle.setText(contacts.get(position).getStatus());
            } else {
                final ContactHolder contactHolder = (ContactHolder) holder;
                // Needs a non-empty name, since charAt(0) on an empty one throws
                // StringIndexOutOfBoundsException.
                lastInitial = contacts.get(position).getName().toString().charAt(0);
                contactHolder.nameText.setText(contacts.get(position).getName());
                contactHolder.numberText.setText(contacts.get(position).getNumber());
                Bitmap bitmap = contacts.get(position).getPhoto();
                // Chooses the avatar: a stored photo always wins; otherwise "Anna" gets a letter
                // icon showing A, and "+1 555" gets defaultBitmap.
                if (bitmap == null && !Character.isLetter(lastInitial)) bitmap = defaultBitmap;
                if (bitmap != null) {
                    contactHolder.photoImage.setVisibility(View.VISIBLE);
                    contactHolder.letterIcon.setVisibility(View.GONE);
                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                    // A corner radius of half the longer side turns a square bitmap into a circle;
                    // a 96×96 bitmap gives 48.
                    roundedBitmapDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);
                    roundedBitmapDrawable.setAntiAlias(true);
                    contactHolder.photoImage.setImageDrawable(roundedBitmapDrawable);
                } else if (Character.isLetter(lastInitial)) {
                    contactHolder.letterIcon.setVisibility(View.VISIBLE);
                    contactHolder.photoImage.setVisibility(View.GONE);
                    contactHolder.letterIcon.setInitials(true);
                    contactHolder.letterIcon.setInitialsNumber(2);
                    contactHolder.letterIcon.setLetterSize(20);
                    // A new random colour is picked on every bind, so a contact's icon colour can
                    // change when its row scrolls back into view.
                    contactHolder.letterIcon.setShapeColor(colors[random.nextInt(colors.length)]);
                    contactHolder.letterIcon.setLetter(lastInitial.toString());
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @SuppressLint("WrongConstant")
                    @Override
                    public void onClick(View v) {
                        // ACTION_CALL places the call directly and needs the CALL_PHONE
                        // permission, or startActivity throws SecurityException. NEW_TASK is set
                        // because the context may not be an Activity.
                        Intent i = new Intent(Intent.ACTION_CALL);
                        // position is captured at bind time, so the number comes from whatever
                        // entry sits at that index when the row is tapped.
                        i.setData(Uri.parse("tel:" + contacts.get(position).getNumber()));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                });
            }
        }
    }

    @Override
    public String getSectionTitle(int position) {
        if (!contacts.get(position).isEnabled()) {
            Character firstCharacter = contacts.get(position).getName().charAt(0);
            if (Character.isLetter(firstCharacter)) {
                return firstCharacter.toString();
            } else return "#";
        } else {
            return null;
        }
    }


    public class HeaderHolder extends RecyclerView.ViewHolder {
        TextView headerTitle;

        public HeaderHolder(View view) {
            super(view);
            headerTitle = view.findViewById(R.id.headerTitleTextview);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) headerTitle.getLayoutParams();
            // Width is 899/1080 and height 61/1920 of the screen; on a 720×1280 screen that is 599
            // by 40 pixels.
            layoutParams.width = screenWidth * 899 / 1080;
            layoutParams.height = screenHeight * 61 / 1920;
            headerTitle.setLayoutParams(layoutParams);

        }
    }

    public class ContactHolder extends RecyclerView.ViewHolder {

        MaterialLetterIcon letterIcon;
        TextView nameText;
        TextView numberText;
        ImageView photoImage;
        LinearLayout mainLayout;

        public ContactHolder(View view, Context mcontext) {
            super(view);
            letterIcon = view.findViewById(R.id.mateial_letter);
            mainLayout = view.findViewById(R.id.main);
            nameText = view.findViewById(R.id.tv_name);
            numberText = view.findViewById(R.id.tv_number);
            photoImage = view.findViewById(R.id.img_photo);
            // Re-reads the display metrics into the shared static fields, so HeaderHolders created
            // afterwards use this context's size.
            metrics = mcontext.getResources().getDisplayMetrics();
            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;
            LinearLayout.LayoutParams mainLayoutParams = (LinearLayout.LayoutParams) mainLayout.getLayoutParams();
            mainLayoutParams.width = screenWidth * 899 / 1080;
            mainLayoutParams.height = screenHeight * 200 / 1920;
            mainLayoutParams.gravity = Gravity.CENTER;
            mainLayout.setLayoutParams(mainLayoutParams);
            RelativeLayout.LayoutParams imagesLayoutParms = (RelativeLayout.LayoutParams) photoImage.getLayoutParams();
            // A 105/1080 by 106/1920 share of the screen, centred; a 1080×1920 screen gives 105 by
            // 106 pixels.
            imagesLayoutParms.width = screenWidth * 105 / 1080;
            imagesLayoutParms.height = screenHeight * 106 / 1920;
            imagesLayoutParms.addRule(RelativeLayout.CENTER_IN_PARENT);
            photoImage.setLayoutParams(imagesLayoutParms);
            // The letter icon gets the same LayoutParams object as the photo, so both take its
            // size and centring rule, and any later change to one applies to the other.
            letterIcon.setLayoutParams(imagesLayoutParms);

        }
    }
}
