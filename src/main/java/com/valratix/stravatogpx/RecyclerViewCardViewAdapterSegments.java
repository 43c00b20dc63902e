/*
 * A RecyclerView adapter that puts each segments entry on a card. The card shows the name, the id,
 * and the time, length and speed joined by dashes. Tapping a card starts DownloadFit for that
 * segment, using the context passed to the constructor.
 */
package com.valratix.stravatogpx;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class RecyclerViewCardViewAdapterSegments extends RecyclerView.Adapter<RecyclerViewCardViewAdapterSegments.ViewHolder> {



    List<segments> segments;

    /**
     * Used to start DownloadFit from a card tap, so it must still be able to launch activities
     * when a card is tapped.
     */
    Context context;

    public RecyclerViewCardViewAdapterSegments(List<segments> segments1, Context context1){

        segments = segments1;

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

        segments segments1 = segments.get(position);

        Viewholder.SubjectName.setText(segments1.getName());

        Viewholder.Trackid.setText(segments1.getId());

        // The three values are joined with " - " exactly as the getters return them, with no
        // conversion.
        String lengths = segments1.getTime() + " - " + segments1.getLength() + " - " + segments1.getSpeed();
        Viewholder.TrackLength.setText(lengths);

        // A tap opens the segment's page in DownloadFit, named after the segment.
        Viewholder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DownloadFit receives four extras: the segment id appended to the Strava segments
                // path, login set to "no", type set to "fit", and the cleaned name.
                Intent myIntent = new Intent(context, DownloadFit.class);
                myIntent.putExtra("url", "https://www.strava.com/segments/" + segments1.getId());
                myIntent.putExtra("login", "no");
                myIntent.putExtra("type", "fit");
                // The first pass turns each of ; / : * ? " < > | & ' into "-", so "Col d'Eze: top"
                // becomes "Col d-Eze- top". The second pass drops every character that is not a
                // letter, digit, punctuation or separator, such as emoji.
                myIntent.putExtra("name", segments1.getName().replaceAll("[;\\/:*?\"<>|&']", "-").replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}]", ""));
                context.startActivity(myIntent);
            }
        });

    }

    @Override
    public int getItemCount() {

        return segments.size();
    }

    /**
     * Binds to the same card layout and view ids as the activity adapter.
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
