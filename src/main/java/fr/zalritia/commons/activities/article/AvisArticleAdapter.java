/*
 * Displays article reviews in a RecyclerView, one row per review, with five stars, an optional
 * title, an author-and-date line and the body text. onCreateViewHolder inflates a row and looks up
 * its views once, keeping them in ViewHolder. onBindViewHolder reads the review's fields by key
 * and fills those views, loading the author as a client by id. The list passed to the constructor
 * is read directly for the count and for each position.
 */
package fr.zalritia.commons.activities.article;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.R;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.articles.LMBAvisArticle;
import fr.zalritia.core.model.clients.LMBClient;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AvisArticleAdapter extends RecyclerView.Adapter<AvisArticleAdapter.ViewHolder> {

    /**
     * The only view type: getItemViewType returns it for every position, so all rows share one
     * layout.
     */
    private static final int VIEW_HOLDER_STD = 1;

    private Context context;
    private List<LMBAvisArticle> avisArticles;

    public AvisArticleAdapter(Context context, List<LMBAvisArticle> avisArticles){
        this.context = context;
        this.avisArticles = avisArticles;
    }

    @NonNull
    @Override
    public AvisArticleAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        // Inflated against the parent without attaching it, so the RecyclerView adds it itself;
        // the cast requires the row layout's root to be a LinearLayout.
        LinearLayout v = (LinearLayout)LayoutInflater.from(parent.getContext()).inflate(R.layout.object_fp_avis_line, parent, false);
        ImageView s1 = v.findViewById(R.id.star1);
        ImageView s2 = v.findViewById(R.id.star2);
        ImageView s3 = v.findViewById(R.id.star3);
        ImageView s4 = v.findViewById(R.id.star4);
        ImageView s5 = v.findViewById(R.id.star5);
        TextView title = v.findViewById(R.id.avis_title);
        TextView subtitle = v.findViewById(R.id.avis_subtitle);
        TextView description = v.findViewById(R.id.avis_description);

        return new AvisArticleAdapter.ViewHolder(v, s1, s2, s3, s4, s5, title, subtitle, description);
    }

    @Override
    public void onBindViewHolder(@NonNull AvisArticleAdapter.ViewHolder holder, final int position) {
        LMBAvisArticle avisArticle = avisArticles.get(position);

        // Star k is full when note > k - 1. A note of 3 fills stars 1 to 3 and leaves 4 and 5
        // empty; 0 or less leaves all five empty, and anything above 5 fills all five. Both
        // branches set each star because rows are reused and could otherwise keep a previous
        // review's stars.
        int note = avisArticle.getDataAsInt("note");
        if(note > 0) {
            holder.mStar1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.star_full));
        }else{
            holder.mStar1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.star_empty));
        }
        if(note > 1) {
            holder.mStar2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.star_full));
        }else{
            holder.mStar2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.star_empty));
        }
        if(note > 2) {
            holder.mStar3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.star_full));
        }else{
            holder.mStar3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.star_empty));
        }
        if(note > 3) {
            holder.mStar4.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.star_full));
        }else{
            holder.mStar4.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.star_empty));
        }
        if(note > 4) {
            holder.mStar5.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.star_full));
        }else{
            holder.mStar5.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.star_empty));
        }

        String title = avisArticle.getDataAsString("titre");
        // Blank titles hide the view and non-blank ones are shown in upper case. Visibility is set
        // in both branches so a reused row does not keep its previous state.
        if(StringUtils.isNotBlank(title)) {
            holder.mTitle.setText(StringUtils.upperCase(title));
            holder.mTitle.setVisibility(View.VISIBLE);
        }else{
            holder.mTitle.setVisibility(View.GONE);
        }

        long idClient = avisArticle.getDataAsLong("id_client");
        // An id of -1 means no author and gives the unknown label. A lookup that returns null is
        // handled the same way inside generateSubtitle.
        if(idClient != -1L) {
            LMBClient client = UIFront.getById(LMBClient.class, idClient);
            generateSubtitle(holder.mSubTitle, client, avisArticle);
        }else{
            generateSubtitle(holder.mSubTitle, null, avisArticle);
        }

        holder.mDescription.setText(avisArticle.getDataAsString("corps"));
    }

    /**
     * Builds "name - date", where the name is the client's full name or the unknown label. The
     * date is parsed with the French date-time formatter and written with the general one. If
     * parsing throws ParseException, the date part is left off and only the name is shown.
     */
    private void generateSubtitle(@NonNull TextView textView, @Nullable LMBClient client, @NonNull LMBAvisArticle avisArticle){
        String subtitle = context.getResources().getString(R.string.unknown);
        if(client != null){
            subtitle = client.getDataAsString("nom_complet");
        }
        try {
            Date creationDate = LMBDateFormatters.getFrenchDateAndTimeFormatter().parse(avisArticle.getDataAsString("date"));
            subtitle = subtitle + " - " + LMBDateFormatters.getDateAndTimeFormatter().format(creationDate);
        } catch (ParseException e) {
            e.getMessage();
        }
        textView.setText(subtitle);
    }

    @Override
    public int getItemCount() {
        // Reads the size directly from the list given at construction.
        return avisArticles.size();
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_HOLDER_STD;
    }

    /**
     * Holds the row's views so binding does no view lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mStar1;
        private ImageView mStar2;
        private ImageView mStar3;
        private ImageView mStar4;
        private ImageView mStar5;
        private TextView mTitle;
        private TextView mSubTitle;
        private TextView mDescription;

        public ViewHolder(@NonNull View itemView,
                          @NonNull ImageView mStar1,
                          @NonNull ImageView mStar2,
                          @NonNull ImageView mStar3,
                          @NonNull ImageView mStar4,
                          @NonNull ImageView mStar5,
                          @NonNull TextView mTitle,
                          @NonNull TextView mSubTitle,
                          @NonNull TextView mDescription) {
            super(itemView);
            this.mStar1 = mStar1;
            this.mStar2 = mStar2;
            this.mStar3 = mStar3;
            this.mStar4 = mStar4;
            this.mStar5 = mStar5;
            this.mTitle = mTitle;
            this.mSubTitle = mSubTitle;
            this.mDescription = mDescription;
        }
    }
}
