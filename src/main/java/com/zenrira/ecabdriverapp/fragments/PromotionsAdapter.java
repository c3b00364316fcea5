/*
 * Binds promotion records into RecyclerView rows. Each row shows a title, a description, an
 * upper-cased type badge, a formatted creation date, an image loaded with Glide and an optional
 * expiring-soon badge. setPromotions swaps the backing list and redraws every row, and
 * onBindViewHolder then fills each recycled PromotionViewHolder. Both formatDate and the inline
 * expiry check parse timestamps by their first 19 characters.
 */
package com.zenrira.ecabdriverapp.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenrira.ecabdriverapp.Model.PromotionResponse;
import com.zenrira.ecabdriverapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PromotionsAdapter extends RecyclerView.Adapter<PromotionsAdapter.PromotionViewHolder> {

    private List<PromotionResponse> promotions = new ArrayList<>();
    private Context context;

    /**
     * The context is kept for Glide and for resolving badge colors during binding.
     */
    public PromotionsAdapter(Context context) {
        this.context = context;
    }

    public void setPromotions(List<PromotionResponse> promotions) {
        // Stores the list reference as given and redraws every row, with no item-level change
        // notifications.
        this.promotions = promotions;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PromotionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_promotion, parent, false);
        return new PromotionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PromotionViewHolder holder, int position) {
        PromotionResponse promotion = promotions.get(position);

        holder.title.setText(promotion.title);
        holder.description.setText(promotion.description);
        // type must be non-null here and below, since it is upper- and lower-cased without a
        // check.
        holder.typeBadge.setText(promotion.type.toUpperCase());
        holder.date.setText(formatDate(promotion.created_at));

        // Load image with Glide
        if (promotion.image_url != null && !promotion.image_url.isEmpty()) {
            Glide.with(context)
                    .load(promotion.image_url)
                    .placeholder(R.drawable.ic_profile)
                    .error(R.drawable.ic_profile)
                    .centerCrop()
                    .into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.ic_profile);
        }

        // Set badge color based on type
        int badgeColor;
        // Compared case-insensitively: "promotion" and "alert" get their own colors, while "news"
        // and any unknown type use the primary action color.
        switch (promotion.type.toLowerCase()) {
            case "promotion":
                badgeColor = context.getResources().getColor(R.color.status_success);
                break;
            case "alert":
                badgeColor = context.getResources().getColor(R.color.status_error);
                break;
            case "news":
            default:
                badgeColor = context.getResources().getColor(R.color.action_primary);
                break;
        }
        holder.typeBadge.setBackgroundTintList(ColorStateList.valueOf(badgeColor));

        // Check if promotion is expiring soon (within 7 days)
        if (promotion.expiry_date != null && !promotion.expiry_date.isEmpty()) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                // Only the first 19 characters are parsed, which drops any fraction or zone
                // suffix, and the time is read in the device's default time zone. A shorter string
                // makes substring throw; the catch below then hides the badge.
                Date expiryDate = sdf.parse(promotion.expiry_date.substring(0, 19));
                Date now = new Date();

                long diffInMillis = expiryDate.getTime() - now.getTime();
                // toDays truncates. With 3.5 days left it gives 3 and "Expires in 3 days", and 1.2
                // days gives "Expires in 1 day". Under 24 hours, or already past, gives 0 or less,
                // so the badge stays hidden.
                long daysRemaining = TimeUnit.MILLISECONDS.toDays(diffInMillis);

                if (daysRemaining > 0 && daysRemaining <= 7) {
                    holder.expiryBadge.setVisibility(View.VISIBLE);
                    holder.expiryBadge.setText("Expires in " + daysRemaining + " day" + (daysRemaining > 1 ? "s" : ""));
                } else {
                    holder.expiryBadge.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                holder.expiryBadge.setVisibility(View.GONE);
            }
        } else {
            holder.expiryBadge.setVisibility(View.GONE);
        }

        // Click listener
        holder.itemView.setOnClickListener(v -> {
        });
    }

    @Override
    public int getItemCount() {
        return promotions.size();
    }

    /**
     * Turns a timestamp into "MMM d, yyyy" form (month abbreviation, day, year). Null or empty
     * input gives an empty string, and a value that fails to parse is returned unchanged.
     */
    private String formatDate(String dateString) {
        if (dateString == null || dateString.isEmpty())
            return "";
        String parseStr = dateString;
        try {
            // Longer values are cut to the 19-character date-time prefix so trailing fractions or
            // offsets do not break parsing.
            if (dateString.length() > 19) {
                parseStr = dateString.substring(0, 19);
            }
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            Date date = inputFormat.parse(parseStr);
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
            return outputFormat.format(date);
        } catch (Exception e) {
            return dateString;
        }
    }

    /**
     * Caches the row's child views once per inflated layout, so binding needs no repeated
     * findViewById lookups.
     */
    static class PromotionViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView typeBadge, title, description, date, expiryBadge;

        public PromotionViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.promotionImage);
            typeBadge = itemView.findViewById(R.id.typeBadge);
            title = itemView.findViewById(R.id.promotionTitle);
            description = itemView.findViewById(R.id.promotionDescription);
            date = itemView.findViewById(R.id.promotionDate);
            expiryBadge = itemView.findViewById(R.id.expiryBadge);
        }
    }
}
