/*
 * Feeds a ListView with channel rows built for D-pad and Enter-key navigation. getView inflates or
 * reuses a row, caches its child views in a ViewHolder, and binds the channel name, its 1-based
 * number and a logo loaded by Glide. Focus and clicks go only to the card container, whose
 * listeners read the item last bound to that holder and hand its address to OnItemClickListener.
 * updateList and release replace the whole list, and item lookups go through a bounds-checked
 * helper that returns null instead of throwing.
 */
package android.os.enginep2p.adapter;

import android.content.Context;
import android.os.enginep2p.R;
import android.os.enginep2p.item.ChannelBinItem;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class AdapterLiveTVListView extends BaseAdapter {

    // ====== CRÍTICO: lista nunca null ======
    private List<ChannelBinItem> arrayList;

    private final LayoutInflater inflater;
    /**
     * May be null; handleClick checks it before calling.
     */
    private final OnItemClickListener listener;
    /**
     * Each view id looked up in ViewHolder may be absent from this layout; the missing views
     * become null fields and every helper skips them.
     */
    private final int layoutResId;

    public interface OnItemClickListener {
        void onItemClick(ChannelBinItem item, int position, String url);
    }

    public AdapterLiveTVListView(Context context, List<ChannelBinItem> array,
                                 int layoutResId, OnItemClickListener listener) {
        this.arrayList = (array != null) ? array : new ArrayList<>();
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
    }

    /** Atualiza dados sem recriar adapter. */
    public void updateList(List<ChannelBinItem> arr) {
        this.arrayList = (arr != null) ? arr : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (arrayList != null) ? arrayList.size() : 0;
    }

    @Override
    public ChannelBinItem getItem(int position) {
        return getSafeItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list changes; hasStableIds
        // reports that.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Passing false uses the parent's LayoutParams without attaching, because the ListView
            // adds the row itself.
            convertView = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
            // Listeners are attached once per inflated row; they read holder.boundItem when the
            // event fires, so a recycled row always acts on its current channel.
            prepareRow(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs on every bind, new or recycled: the row root takes focus and clicks and keeps its
        // children from taking focus.
        convertView.setFocusable(true);
        convertView.setFocusableInTouchMode(true);
        convertView.setClickable(true);
        if (convertView instanceof ViewGroup) {
            ((ViewGroup) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }

        ChannelBinItem item = getSafeItem(position);
        // Null for an out-of-range position, for example a position left over after the list
        // shrank; the row is blanked so it does not keep a recycled channel's content.
        if (item == null) {
            clearHolder(holder);
            return convertView;
        }

        // Must be set before bindName, which reads boundPosition, and before any click, since
        // handleClick reads both fields.
        holder.boundPosition = position;
        holder.boundItem = item;

        bindName(holder, item);
        bindLogo(holder, item);

        return convertView;
    }

    // ===================== Helpers =====================

    private ChannelBinItem getSafeItem(int position) {
        List<ChannelBinItem> arr = this.arrayList;
        if (arr == null || position < 0 || position >= arr.size()) return null;
        return arr.get(position);
    }

    // ===================== Validação visual por linha =====================

    private void prepareRow(final ViewHolder holder) {
        // Without a card view the row gets no click, focus or key handling.
        if (holder.fd_movie_card == null) return;

        holder.fd_movie_card.setOnClickListener(v -> handleClick(holder));

        holder.fd_movie_card.setOnFocusChangeListener((v, hasFocus) -> {
            // Selection drives the title marquee: it scrolls only while the card has focus.
            v.setSelected(hasFocus);
            setMarqueeSelectedSafe(holder.tv_movie_title, hasFocus);
        });

        holder.fd_movie_card.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down of center or Enter fires handleClick, and returning true consumes it;
            // every other key returns false so list navigation keeps working.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                handleClick(holder);
                return true;
            }
            return false;
        });
    }

    private void bindName(ViewHolder holder, ChannelBinItem item) {
        setTextSafe(holder.tv_movie_title, item.getInit());

        if (holder.tv_number != null) {
            // Position 0 shows "1", position 9 shows "10".
            int num = holder.boundPosition + 1;
            setTextSafe(holder.tv_number, String.valueOf(num));
        }

        // ====== EPG não é usado: apaga para não "vazar" texto reciclado ======
        if (holder.txtepg != null) {
            holder.txtepg.setVisibility(View.GONE);
            setTextSafe(holder.txtepg, "");
        }

        // Hidden on every bind so a reused row never shows them.
        if (holder.playback != null) holder.playback.setVisibility(View.GONE);
        if (holder.liveWave != null) holder.liveWave.setVisibility(View.GONE);
    }

    private void bindLogo(ViewHolder holder, ChannelBinItem item) {
        if (holder.iv_movie == null) return;

        final String url = item.getBig();
        // This keyed tag remembers the URL last requested for this ImageView.
        final Object currentTag = holder.iv_movie.getTag(R.id.tag_logo_url);

        // Same URL as the previous bind, for example a row redrawn for the same channel: the load
        // is skipped so the logo does not reload or flicker.
        if (currentTag != null && currentTag.equals(url)) return;
        holder.iv_movie.setTag(R.id.tag_logo_url, url);

        // For a blank or whitespace-only URL, clearing cancels any pending request so an older
        // logo cannot arrive later in a reused row.
        if (url == null || url.trim().isEmpty()) {
            Glide.with(holder.iv_movie.getContext()).clear(holder.iv_movie);
            holder.iv_movie.setImageDrawable(null);
            return;
        }

        // Decodes at 90x65 px with a 3000 ms timeout and no fade, caching both the source data and
        // the resized result on disk.
        Glide.with(holder.iv_movie.getContext())
                .load(url)
                .override(90, 65)
                // reduz uso de memória
                .format(DecodeFormat.PREFER_RGB_565)
                .timeout(3000)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.iv_movie);
    }

    private void handleClick(ViewHolder holder) {
        // Reads the item at event time instead of capturing it, because the listener is set once
        // and outlives many rebinds.
        ChannelBinItem item = holder.boundItem;
        if (item == null) return;

        String url = item.getAddress();
        if (listener != null) listener.onItemClick(item, holder.boundPosition, url);
    }

    private void clearHolder(ViewHolder holder) {
        if (holder == null) return;
        setTextSafe(holder.tv_movie_title, "");
        setTextSafe(holder.tv_number, "");
        setTextSafe(holder.txtepg, "");

        if (holder.txtepg != null) holder.txtepg.setVisibility(View.GONE);
        if (holder.playback != null) holder.playback.setVisibility(View.GONE);
        if (holder.liveWave != null) holder.liveWave.setVisibility(View.GONE);

        if (holder.iv_movie != null) {
            Glide.with(holder.iv_movie.getContext()).clear(holder.iv_movie);
            holder.iv_movie.setImageDrawable(null);
            // Clearing the tag makes the next bind load its logo even if the URL matches an
            // earlier one.
            holder.iv_movie.setTag(R.id.tag_logo_url, null);
        }
    }

    /** Solta as referências à lista atual. */
    public void release() {
        // Uses an empty list, not null, so getCount and getView keep working after release.
        this.arrayList = new ArrayList<>();
        notifyDataSetChanged();
    }

    static class ViewHolder {
        ImageView iv_movie;
        ImageView playback;
        View liveWave;
        TextView tv_movie_title;
        TextView tv_number;
        TextView txtepg;
        RelativeLayout fd_movie_card;

        ChannelBinItem boundItem;
        /**
         * Stays -1 until the first bind.
         */
        int boundPosition = -1;

        ViewHolder(View v) {
            iv_movie = v.findViewById(R.id.iv_movie);
            playback = v.findViewById(R.id.playback);
            liveWave = v.findViewById(R.id.live_wave);
            tv_movie_title = v.findViewById(R.id.tv_movie_title);
            tv_number = v.findViewById(R.id.tv_number);
            txtepg = v.findViewById(R.id.txtepg);
            fd_movie_card = v.findViewById(R.id.fd_movie_card);

            if (fd_movie_card != null) {
                fd_movie_card.setFocusable(true);
                fd_movie_card.setFocusableInTouchMode(true);
                fd_movie_card.setClickable(true);
                fd_movie_card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }

            blockChildFocus(iv_movie);
            blockChildFocus(playback);
            blockChildFocus(liveWave);
            blockChildFocus(tv_movie_title);
            blockChildFocus(tv_number);
            blockChildFocus(txtepg);

            applyMarqueeConfig(tv_movie_title);
        }

        private void blockChildFocus(View v) {
            if (v == null) return;
            v.setFocusable(false);
            v.setFocusableInTouchMode(false);
            v.setClickable(false);
        }

        private void applyMarqueeConfig(TextView tv) {
            if (tv == null) return;
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A limit of -1 repeats the marquee without end while the title is selected.
            tv.setMarqueeRepeatLimit(-1);
            tv.setHorizontallyScrolling(true);
            tv.setFocusable(false);
            tv.setFocusableInTouchMode(false);
            tv.setClickable(false);
            tv.setSelected(false);
        }
    }

    // ===================== Utils seguros =====================

    private static void setTextSafe(TextView tv, CharSequence text) {
        // Null text is treated as the empty string.
        if (tv == null) return;
        CharSequence t = (text != null) ? text : "";
        CharSequence cur = tv.getText();
        // só atualiza quando o texto mudou
        if (!TextUtils.equals(cur, t)) tv.setText(t);
    }

    private static void setMarqueeSelectedSafe(TextView tv, boolean selected) {
        if (tv == null) return;
        if (tv.isSelected() != selected) tv.setSelected(selected);
    }
}
