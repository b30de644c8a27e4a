package wsdl.mimi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import wsdl.mimi.R;
import wsdl.mimi.bean.ImpressionBean;
import wsdl.mimi.config.UserConfig;

/**
 * Grid of labels coloured by quantity. The entry whose label equals the literal compared below is
 * shown without a count and links to a profile instead.
 */
public class ImpressionGridAdapter extends BaseAdapter {

    private Context context;
    private List<ImpressionBean> list;
    /**
     * Passed to UserConfig.openHome when that special entry is tapped.
     */
    private int user_id;

    public ImpressionGridAdapter(Context context, List<ImpressionBean> list, int user_id) {
        super();
        this.context = context;
        this.list = list;
        this.user_id=user_id;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_impression, null);
            holder.quantity = (TextView) convertView.findViewById(R.id.tv_im1);
            holder.label = (TextView) convertView.findViewById(R.id.bt_im1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ImpressionBean bean = list.get(position);

        holder.label.setText(bean.getLabel());
        holder.quantity.setText(bean.getQuantity() + "");

        // Entries with an id above 1 get a 20px top margin on both views, others none.
        int top = bean.getId()>1 ? 20 : 0;
        RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) holder.label.getLayoutParams());
        lp.setMargins(0, top, 0, 0);
        holder.label.setLayoutParams(lp);
        RelativeLayout.LayoutParams quantityLp = ((RelativeLayout.LayoutParams) holder.quantity.getLayoutParams());
        quantityLp.setMargins(0, top, 0, 0);
        holder.quantity.setLayoutParams(quantityLp);

        // This entry is drawn grey with an empty count, and tapping its label opens the home of
        // user_id.
        if(bean.getLabel().equals("更多"))
        {
            holder.label.setBackgroundResource(R.mipmap.z_4_1);
            holder.label.setTextColor(Color.parseColor("#c2c2c2"));
            holder.quantity.setText("");
            holder.quantity.setBackgroundResource(R.mipmap.z_4_0);
            holder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserConfig.openHome(context,user_id);
                }
            });
        }
        else {
            holder.label.setOnClickListener(null);
            // Bands match ImpressionAdapter: below 40, 40–79, and 80 or more.
            if (bean.getQuantity() < 40) {
                holder.label.setBackgroundResource(R.mipmap.z_3_1);
                holder.label.setTextColor(Color.parseColor("#53ac03"));
                holder.quantity.setBackgroundResource(R.mipmap.z_3_0);
            } else if (bean.getQuantity() < 80) {
                holder.label.setBackgroundResource(R.mipmap.z_2_1);
                holder.label.setTextColor(Color.parseColor("#ff9000"));
                holder.quantity.setBackgroundResource(R.mipmap.z_2_0);
            } else {
                holder.label.setBackgroundResource(R.mipmap.z_1_1);
                holder.label.setTextColor(Color.parseColor("#fe5953"));
                holder.quantity.setBackgroundResource(R.mipmap.z_1_0);
            }
        }


        return convertView;
    }

    private class ViewHolder {
        private TextView quantity;
        private TextView label;
    }

}
