/*
 * Lists friends with a letter header at the start of each run of equal letters, built from
 * getLetter(). The constructor builds the letter index once, from the list as it was passed in.
 * Later changes to the list are drawn, but the index is not rebuilt. getView() recomputes headers
 * by comparing each row with the one above. A contact whose user id is 0 or less is drawn as a
 * placeholder message instead of a person.
 */
package wsdl.mimi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import wsdl.mimi.R;
import wsdl.mimi.bean.PhoneContact;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.widgets.RoundImageView;

/**
 * Friends grouped by getLetter(), as in FriendSearchtAdapter. A contact with user_id 0 is the
 * "no friends" row.
 */
public class FriendAdapter extends BaseAdapter {

    private List<PhoneContact> list;
    /**
     * Maps each letter to the first position of its run, filled only in the constructor.
     */
    private HashMap<String, Integer> alphaIndexer;
    /**
     * Holds a letter only at positions that start a run. Other slots stay null. For letters [A, A,
     * B] it is [A, null, B] and alphaIndexer is {A:0, B:2}.
     */
    private String[] sections;
    private AsynImageLoader asynImageLoader;
    private Context context;
    private LayoutInflater inflater;

    /**
     * Requires a non-null list, since its size sizes the sections array.
     */
    public FriendAdapter(Context context, List<PhoneContact> list) {
        super();
        asynImageLoader = new AsynImageLoader(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        alphaIndexer = new HashMap<String, Integer>();
        sections = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            String currentStr = getLetter(i);
            // Row 0 is compared against a single space, so the first contact starts a run unless
            // its letter is a space.
            String preStr = (i - 1) >= 0 ? getLetter(i - 1) : " ";
            // A letter that returns later after a different one overwrites its earlier entry in
            // alphaIndexer, because the check only looks at the previous row.
            if (!preStr.equals(currentStr)) {
                alphaIndexer.put(currentStr, i);
                sections[i] = currentStr;
            }
        }
    }

    /**
     * A null letter is read as the empty string, so the comparisons never meet null.
     */
    private String getLetter(int position) {
        String letter = list.get(position).getLetter();
        return letter == null ? "" : letter;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_friend, null);
            holder = new ViewHolder();
            holder.letterBox = (LinearLayout) convertView.findViewById(R.id.ll_letter_box);
            holder.letter = (TextView) convertView.findViewById(R.id.tv_letter);
            holder.header = (RoundImageView) convertView.findViewById(R.id.iv_header);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PhoneContact contact = list.get(position);
        String currentStr = getLetter(position);
        String preStr = (position - 1) >= 0 ? getLetter(position - 1) : " ";
        // Empty letters never get a header here, though the constructor still indexes them.
        if (!"".equals(currentStr) && !preStr.equals(currentStr)) {
            holder.letterBox.setVisibility(View.VISIBLE);
            holder.letter.setText(currentStr);
        } else {
            holder.letterBox.setVisibility(View.GONE);
        }
        // The placeholder is set on every bind so a recycled row does not keep another friend's
        // avatar while the new one loads or when there is none.
        holder.header.setImageResource(R.mipmap.portrait);
        // Ids of zero or below stand for the "no friends" row, which shows the string resource
        // instead of a nickname.
        if (contact.getUser_id() <= 0) {
            holder.name.setText(context.getString(R.string.me_no_friend));
        } else {
            // Only a non-null, non-empty thumbnail path triggers a load. Otherwise the placeholder
            // set above stays.
            if (contact.getHead_thumb() != null && !"".equals(contact.getHead_thumb())) {
                asynImageLoader.showImageAsyn(holder.header, HttpUtil.getServer() + contact.getHead_thumb(), R.mipmap.portrait);
            }
            holder.name.setText(contact.getNickname());
        }
        return convertView;
    }

    private class ViewHolder {
        private LinearLayout letterBox;
        private TextView letter;
        private RoundImageView header;
        private TextView name;
    }

    /**
     * Returns the map built at construction time.
     */
    public HashMap<String, Integer> getAlphaIndexer() {
        return alphaIndexer;
    }

    public String[] getSections() {
        return sections;
    }
}
