/*
 * Adapts a list of TournamentMember objects to a RecyclerView. Each row is inflated from
 * tournament_member_row and caches its four TextViews in Row. onBindViewHolder fills those views
 * from the member at the row's position.
 */
package app.ai.lab.bitaimplus.SupportClass.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ai.lab.bitaimplus.R;
import app.ai.lab.bitaimplus.SupportClass.Model.TournamentMember;

import java.util.List;

/** Lists tournament members, one row each: rank, name, carrom id and country. */
public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.Row> {
    /**
     * Held by reference, not copied; a caller that changes the list must notify the adapter before
     * the next layout.
     */
    private final List<TournamentMember> members;

    public MemberListAdapter(List<TournamentMember> members) {
        this.members = members;
    }

    /**
     * Finds the four views once per inflated row, so rebinding a recycled row does no lookups.
     */
    public static class Row extends RecyclerView.ViewHolder {
        final TextView rank, name, carromId, country;

        Row(View view) {
            super(view);
            rank = view.findViewById(R.id.memberRank);
            name = view.findViewById(R.id.memberName);
            carromId = view.findViewById(R.id.memberCarromId);
            country = view.findViewById(R.id.memberCountry);
        }
    }

    @NonNull
    @Override
    public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.tournament_member_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Row row, int position) {
        TournamentMember member = members.get(position);
        // The rank is shown with a leading hash, for example rank 3 shows as "#3".
        row.rank.setText("#" + member.rank);
        row.name.setText(member.name);
        row.carromId.setText(member.carromId);
        row.country.setText(member.country);
    }

    @Override
    public int getItemCount() {
        // Row count follows the list size, so an empty list shows no rows.
        return members.size();
    }
}
