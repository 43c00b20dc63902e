/*
 * A RecyclerView adapter that shows each subjects entry on a card with its name, id and length.
 * The length is converted from meters to whole kilometres and miles.
 */
package com.valratix.stravatogpx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class RecyclerViewCardViewAdapter extends RecyclerView.Adapter<RecyclerViewCardViewAdapter.ViewHolder> {



    /**
     * The list is held by reference, and getItemCount and onBindViewHolder read it directly.
     */
    List<subjects> subjects;

    Context context;

    public RecyclerViewCardViewAdapter(List<subjects> subjects1, Context context1){

        subjects = subjects1;

        context = context1;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder Viewholder, int position) {

        subjects subjects1 = subjects.get(position);

        Integer dist1;
        Integer dist2;
        // For example, 2500 m gives (2500+499)/1000 = 2 km and (2500+804)/1609 = 2 mi, while an
        // exact half rounds down: 1500 m gives 1 km. A missing or non-numeric length makes
        // parseInt throw, and the card shows 0 km / 0 mi.
        try {
            // Round meters to the nearest km and mile
            dist1 = (Integer.parseInt(subjects1.getLength()) + 499) / 1000;
            dist2 = (Integer.parseInt(subjects1.getLength()) + 804) / 1609;
        } catch (Exception e){
            dist1 =0;
            dist2 =0;
        }
        String distance = dist1.toString() + " km / " + dist2.toString() + " mi";

        Viewholder.SubjectName.setText(subjects1.getName());

        Viewholder.Trackid.setText(subjects1.getId());

        Viewholder.TrackLength.setText(subjects1.getLength());

        // This call replaces the raw length set just above, so the card shows only the formatted
        // distance.
        Viewholder.TrackLength.setText(distance);

    }

    @Override
    public int getItemCount() {

        return subjects.size();
    }

    /**
     * Caches the three TextViews of the card layout so binding avoids repeated findViewById calls.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public TextView SubjectName;
        public TextView Trackid;
        public TextView TrackLength;

        public ViewHolder(View itemView)
        {

            super(itemView);

            SubjectName = itemView.findViewById(R.id.TextViewCard);

            Trackid = itemView.findViewById(R.id.IdCard);

            TrackLength = itemView.findViewById(R.id.Length);

        }
    }

}
