/*
 * A RecyclerView adapter that shows actors as a profile image with a name. It falls back to a
 * default drawable when there is no image. Tapping an item opens ActorPageActivity, passing the
 * actor id as a string "id" extra, which is the key that activity reads. Focus scales the item and
 * outlines its image. updateData swaps in a new list and refreshes every row.
 */
package com.norrotec.rplayer.features.actor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.Actor;

import java.util.ArrayList;
import java.util.List;

import unnamed.ViewAnimator2;

public class ActorsAdapter extends RecyclerView.Adapter<ActorsAdapter.ViewHolder> {

    private final Context context;
    /**
     * Holds the caller's list reference rather than a copy; updateData replaces it.
     */
    private List<Actor> actorList;

    public ActorsAdapter(Context context, List<Actor> actorList) {
        this.context = context;
        this.actorList = actorList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_actor, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Actor actor = actorList.get(position);
        holder.actorName.setText(actor.getName());

        String profilePath = actor.getProfilePath();
        // A null or empty path sets the default drawable directly, with no request. Otherwise the
        // same drawable serves as placeholder and error image, so a failed load still shows it.
        if (profilePath != null && !profilePath.isEmpty()) {
            Glide.with(context).load(com.norrotec.rplayer.BuildConfig.IMAGE_URL + "h632" + profilePath)
                    .placeholder(R.drawable.default_image)
                    .error(R.drawable.default_image)
                    .into(holder.actorImage);
        } else {
            holder.actorImage.setImageResource(R.drawable.default_image);
        }

        // Both listeners are reassigned on every bind, so a recycled holder always acts on the
        // actor now bound to it.
        holder.mainLayout.setOnClickListener(v -> {
            onItemClicked(actor, v);
        });

        holder.mainLayout.setOnFocusChangeListener((v, hasFocus) -> {
            onItemFocusChanged(holder, v, hasFocus);
        });
    }

    private void onItemFocusChanged(ViewHolder holder, View v, boolean hasFocus) {
        applyFocusStyle(holder, v, hasFocus);
    }

    private void onItemClicked(Actor actor, View v) {
        launchActorPage(actor, v);
    }

    private void launchActorPage(Actor actor, View v) {
        Intent intent = new Intent(context, ActorPageActivity.class);
        // The id is sent as a string because ActorPageActivity reads it with getStringExtra("id").
        intent.putExtra("id", String.valueOf(actor.getId()));
        context.startActivity(intent);
    }

    /**
     * Focus scales to 1.05 and sets a stroke of 5; losing focus scales back to 1.0 and sets the
     * stroke to 0. Both branches pass the same 150L argument.
     */
    private static void applyFocusStyle(ViewHolder holder, View v, boolean hasFocus) {
        if (hasFocus) {
            ViewAnimator2.animateScale(v, 1.05F, 1.05F, 150L);
            if(holder.actorImage != null) holder.actorImage.setStrokeWidth(5);
        } else {
            ViewAnimator2.animateScale(v, 1.0F, 1.0F, 150L);
            if(holder.actorImage != null) holder.actorImage.setStrokeWidth(0);
        }
    }

    @Override
    public int getItemCount() {
        return actorList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ShapeableImageView actorImage;
        final TextView actorName;
        final LinearLayout mainLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            actorImage = itemView.findViewById(R.id.actor_image);
            actorName = itemView.findViewById(R.id.actor_name);
            mainLayout = itemView.findViewById(R.id.item_linear);
        }
    }

    public void updateData(List<Actor> newActors) {
        if (newActors == null) {
            // A null list becomes an empty one, so getItemCount can still call size().
            this.actorList = new ArrayList<>();
        } else {
            this.actorList = newActors;
        }
        notifyDataSetChanged();
    }
}
