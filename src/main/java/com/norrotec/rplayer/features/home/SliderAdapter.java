/*
 * Binds slider items into the pages of a carousel and picks either a sports match layout or a
 * plain title layout for each item. Each bind loads the backdrop and then decides between TV and
 * phone mode, using a saved override first and the system UI mode second. In TV mode clicks go to
 * a dedicated play button, which also catches left and right D-pad presses and moves the enclosing
 * ViewPager2 by one page. In phone mode the whole card takes clicks. Every click goes through
 * onItemClick, which starts the match player for sport items and generic media navigation for all
 * other items.
 */
package com.norrotec.rplayer.features.home;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.card.MaterialCardView;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.helpers.NavigationHelper;
import com.norrotec.rplayer.helpers.TimeUtils;
import com.norrotec.rplayer.models.SliderItem;
import com.norrotec.rplayer.models.SportModel;
import com.norrotec.rplayer.sports.SportsPlayerLauncher;

import java.util.List;

import unnamed.ViewAnimator2;

public class SliderAdapter extends RecyclerView.Adapter<SliderAdapter.SliderViewHolder> {

    /**
     * Finds every child view once, when the holder is created, so binding only sets values. The
     * sports and VOD sub-layouts both live in the same item view, and binding switches between
     * them by visibility.
     */
    public static class SliderViewHolder extends RecyclerView.ViewHolder {
        FrameLayout container;
        ImageView imgSlider;
        View bottomGradient;

        LinearLayout layoutVod;
        TextView title;

        ConstraintLayout layoutSports;
        ImageView imgLeagueLogo;
        TextView txtLeagueName;
        MaterialCardView cardTimePill;
        TextView txtTimeStatus;
        ImageView imgTeam1;
        TextView txtTeam1Name;
        ImageView imgTeam2;
        TextView txtTeam2Name;

        LinearLayout btnTvPlay; // 🔥 TV Play Button

        public SliderViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            imgSlider = itemView.findViewById(R.id.img_slide);
            bottomGradient = itemView.findViewById(R.id.view_bottom_gradient);

            layoutVod = itemView.findViewById(R.id.layout_vod);
            title = itemView.findViewById(R.id.txt1);

            layoutSports = itemView.findViewById(R.id.layout_sports);
            imgLeagueLogo = itemView.findViewById(R.id.img_league_logo);
            txtLeagueName = itemView.findViewById(R.id.txt_league_name);
            cardTimePill = itemView.findViewById(R.id.card_time_pill);
            txtTimeStatus = itemView.findViewById(R.id.txt_time_status);
            imgTeam1 = itemView.findViewById(R.id.img_team1);
            txtTeam1Name = itemView.findViewById(R.id.txt_team1_name);
            imgTeam2 = itemView.findViewById(R.id.img_team2);
            txtTeam2Name = itemView.findViewById(R.id.txt_team2_name);

            btnTvPlay = itemView.findViewById(R.id.btn_tv_play);
        }
    }

    private final List<SliderItem> items;
    private final Context context;

    public SliderAdapter(Context context, List<SliderItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public SliderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.recommended_shadow_preview, parent, false);
        return new SliderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SliderViewHolder holder, int position) {
        SliderItem item = items.get(position);

        // Base Backdrop Image Load
        RequestBuilder<Drawable> request = com.bumptech.glide.Glide.with(context)
                .load(item.getImageUrl())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.no_backdrop);
        // The backdrop loads before any mode check, so every bound item gets it. Calling into
        // again on a recycled ImageView makes Glide cancel that view's earlier request.
        request.into(holder.imgSlider);

        // Mode is worked out again on every bind, with a fresh preferences read, so a changed
        // override takes effect on pages bound afterwards.
        boolean isTv = isTvDevice(context);

        if (isTv) {
            // 🔥 TV MODE: Show Dedicated Button, Disable Card Clickability
            holder.btnTvPlay.setVisibility(View.VISIBLE);
            // The card gives up clickability and focus so that D-pad focus lands on the play
            // button.
            holder.container.setClickable(false);
            holder.container.setFocusable(false);

            // Add focus animation for the button itself
            holder.btnTvPlay.setOnFocusChangeListener(SliderAdapter::onFocusChange);

            // 🔥 TV DPad interception: left/right move the slider pager
            holder.btnTvPlay.setOnKeyListener((v, keyCode, event) -> {
                // Only key-down events act; key-up and every other case return false below and
                // pass the event on.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    View carouselItemView = holder.itemView;
                    ViewParent parentObj = carouselItemView.getParent();

                    // The item view's parent is the pager's inner RecyclerView, and that view's
                    // parent is the ViewPager2 itself. If the item is detached or hosted
                    // elsewhere, the key is not consumed.
                    if (parentObj instanceof RecyclerView) {
                        ViewParent grandParentObj = parentObj.getParent();

                        if (grandParentObj instanceof ViewPager2) {
                            ViewPager2 viewPager = (ViewPager2) grandParentObj;

                            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                // Moves one page at most, clamped at both ends. At an edge the
                                // press is still consumed, so default focus search does not run.
                                // For example, with 5 items on page index 4, a right press does
                                // nothing and returns true.
                                if (viewPager.getCurrentItem() < getItemCount() - 1) {
                                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                                }
                                return true;
                            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                                if (viewPager.getCurrentItem() > 0) {
                                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                                }
                                return true;
                            }
                        }
                    }
                }
                // Other keys, such as DPAD_CENTER, fall through, so the button's normal click
                // handling still runs.
                return false;
            });

        } else {
            // 🔥 MOBILE MODE: Hide Dedicated Button, Enable Card Clickability
            holder.btnTvPlay.setVisibility(View.GONE);
            // Clickability and focus are set back because a recycled holder may last have been
            // bound with TV settings.
            holder.container.setClickable(true);
            holder.container.setFocusable(true);
        }

        // Click goes to the TV button on TV, to the whole card otherwise
        View.OnClickListener clickListener = v -> onItemClick(this, item, v);

        // The lambda captures this bind's item, so a recycled holder always opens the item it
        // currently shows.
        if (isTv) {
            holder.btnTvPlay.setOnClickListener(clickListener);
        } else {
            holder.container.setOnClickListener(clickListener);
        }

        // The comparison is exact and case-sensitive; a null or any other type takes the VOD
        // layout.
        if ("sport".equals(item.getType())) {
            holder.bottomGradient.setBackgroundResource(R.drawable.gradlinear_sports);
            holder.layoutSports.setVisibility(View.VISIBLE);
            holder.layoutVod.setVisibility(View.GONE);

            holder.txtLeagueName.setText(item.getLeagueName());
            com.bumptech.glide.Glide.with(context).load(item.getLeagueLogo()).into(holder.imgLeagueLogo);
            com.bumptech.glide.Glide.with(context).load(item.getTeam1Logo()).into(holder.imgTeam1);
            com.bumptech.glide.Glide.with(context).load(item.getTeam2Logo()).into(holder.imgTeam2);

            // Split the match title into the two team names
            String fullTitle = item.getTitle();
            // With a null title, both name views keep whatever text they held before.
            if (fullTitle != null) {
                // Splits case-insensitively on vs, or on one of three other-language words for it,
                // but only where whitespace surrounds the word. For example, "A VS B" gives A and
                // B. With three or more parts, the first and last are shown. A title with no
                // separator goes wholly into team one, and team two is cleared.
                String[] parts_oi = fullTitle.split("(?i)\\s+(vs|ضد|contre|contra)\\s+");
                if (parts_oi.length > 1) {
                    holder.txtTeam1Name.setText(parts_oi[0].trim());
                    holder.txtTeam2Name.setText(parts_oi[parts_oi.length - 1].trim());
                } else {
                    holder.txtTeam1Name.setText(fullTitle.trim());
                    holder.txtTeam2Name.setText("");
                }
            }

            // TimeUtils derives the status text from the match's UTC time; the branch below only
            // checks it for the live wording.
            String timeStatus = TimeUtils.getDynamicMatchStatus(item.getUtcTime());
            holder.txtTimeStatus.setText(timeStatus);

            // A live match is recognised by the literal LIVE or by the cast library's localized
            // live label, compared ignoring case. Live gets red text and stroke with a 0x33-alpha
            // red fill, and any other status gets white text on a 0xB3-alpha dark pill.
            if ("LIVE".equals(timeStatus) || context.getString(com.google.android.gms.cast.framework.R.string.cast_live_label).equalsIgnoreCase(timeStatus)) {
                holder.txtTimeStatus.setTextColor(Color.parseColor("#E53935"));
                holder.cardTimePill.setStrokeColor(Color.parseColor("#E53935"));
                holder.cardTimePill.setCardBackgroundColor(Color.parseColor("#33E53935"));
            } else {
                holder.txtTimeStatus.setTextColor(Color.parseColor("#FFFFFF"));
                holder.cardTimePill.setStrokeColor(Color.parseColor("#80FFFFFF"));
                holder.cardTimePill.setCardBackgroundColor(Color.parseColor("#B31E1E22"));
            }

        } else {
            // The VOD branch restores the plain gradient and layout, which a holder last used for
            // a sport item would still show.
            holder.bottomGradient.setBackgroundResource(R.drawable.gradlinear);
            holder.layoutSports.setVisibility(View.GONE);
            holder.layoutVod.setVisibility(View.VISIBLE);
            holder.title.setText(item.getTitle());
        }
    }

    // Opens the sport match or the media of the clicked item
    public static void onItemClick(SliderAdapter adapter, SliderItem item, View v) {
        // Sport items build a Match with only id and mapped channels set; its other fields keep
        // their defaults. Other items pass the id as a string, together with the type, to
        // navigation. The method is static and uses nothing from the adapter but its context.
        if ("sport".equals(item.getType())) {
            SportModel.Match activeSportEvent = new SportModel.Match();
            activeSportEvent.id = item.getId();
            activeSportEvent.mappedChannels = item.getMappedChannels();
            new SportsPlayerLauncher(adapter.context).launchMatch(activeSportEvent);
        } else {
            NavigationHelper.launchMedia(adapter.context, String.valueOf(item.getId()), item.getType());
        }
    }

    @Override
    public int getItemCount() { return items.size(); }

    // ----------------------------------------------------
    // 🔥 HELPERS
    // ----------------------------------------------------
    public static void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus scales to 110% over 150 ms with a red background. Losing focus scales back
        // to 100% and sets black at 0x80 alpha, roughly half transparent. setBackgroundColor
        // replaces any drawable background the button had.
        if (hasFocus) {
            ViewAnimator2.scaleTo(v, 1.1f, 1.1f, 150L); // Smooth Zoom In
            v.setBackgroundColor(Color.parseColor("#E53935"));
        } else {
            ViewAnimator2.scaleTo(v, 1.0f, 1.0f, 150L); // Smooth Zoom Out
            v.setBackgroundColor(Color.parseColor("#80000000"));
        }
    }



    private boolean isTvDevice(Context context) {
        // The override saved in user_data wins: tv or phone forces the mode. The default auto, or
        // any other value, falls through to detection.
        String override = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .getString("device_type_override", "auto");
        if ("tv".equals(override)) return true;
        if ("phone".equals(override)) return false;
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Detection counts either a television UI mode or the leanback system feature as TV.
        return (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || context.getPackageManager().hasSystemFeature("android.software.leanback");
    }
}
