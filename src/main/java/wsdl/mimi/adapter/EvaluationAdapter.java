/*
 * Lists the members of an activity with an avatar, nickname, level badge and credit icon, plus a
 * button. A null impression list marks a member who has not been evaluated yet. The button's text
 * switches between to_evaluate and look_evaluate on that basis. The button opens
 * EvaluationMemberActivity with the member's details, and adds the scores and impressions only
 * when an impression list exists.
 */
package wsdl.mimi.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import wsdl.mimi.R;
import wsdl.mimi.activity.woyao.EvaluationMemberActivity;
import wsdl.mimi.bean.ApplyBean;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.widgets.RoundImageView;

/**
 * 查看和评价
 *
 *
 */
public class EvaluationAdapter extends BaseAdapter {

	private Context context;
	private List<ApplyBean> list;
	private int resource;
	private AsynImageLoader imageLoader;

	/**
	 * Fifteen icons indexed by credit minus one: credit 1 gives credit_2_1 and credit 15 gives
	 * credit_2_15. Any value outside 1 to 15 falls back to credit_0.
	 */
	private int[] credit = new int[]{
			R.mipmap.credit_2_1,R.mipmap.credit_2_2,R.mipmap.credit_2_3,R.mipmap.credit_2_4,
			R.mipmap.credit_2_5,R.mipmap.credit_2_6,R.mipmap.credit_2_7,R.mipmap.credit_2_8,
			R.mipmap.credit_2_9,R.mipmap.credit_2_10,R.mipmap.credit_2_11,R.mipmap.credit_2_12,
			R.mipmap.credit_2_13,R.mipmap.credit_2_14,R.mipmap.credit_2_15};

	public EvaluationAdapter(Context context, List<ApplyBean> list, int resource) {
		this.context = context;
		this.list = list;
		this.resource = resource;
        imageLoader = new AsynImageLoader(context);
	}

	@Override
	public int getCount() {
		// The list must be non-null, since size() is called directly.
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
		ViewHolder holder;
		if(null == convertView){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(resource,null);
			holder.header = (RoundImageView) convertView.findViewById(R.id.iv_header);
			holder.nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
			holder.grade = (TextView)convertView.findViewById(R.id.tv_grade);
			holder.credit = (ImageView)convertView.findViewById(R.id.iv_credit);
			holder.go = (Button) convertView.findViewById(R.id.bt_go);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		final ApplyBean bean = list.get(position);
		// An empty head path shows the bundled portrait instead of loading from the server
		// address.
		if("".equals(bean.getHead())){
			holder.header.setImageResource(R.mipmap.portrait);
		}else{
			imageLoader.showImageAsyn(holder.header,HttpUtil.getServer() + bean.getHead(),R.mipmap.portrait);
		}
		holder.nickname.setText(bean.getNickname());
		// Grades below 10 show the number on the ico_lv badge, and grades of 10 or more show an
		// empty text on ico_lv10. For example, grade 7 shows "7" and grade 12 shows a blank badge.
		if(bean.getGrade() < 10) {
			holder.grade.setText(String.valueOf(bean.getGrade()));
			holder.grade.setBackgroundResource(R.mipmap.ico_lv);
		}else{
			// The text is cleared explicitly so a recycled row does not keep an earlier member's
			// number.
			holder.grade.setText("");
			holder.grade.setBackgroundResource(R.mipmap.ico_lv10);
		}
		if(bean.getCredit() > 0 && bean.getCredit() < 16) {
			holder.credit.setImageResource(credit[bean.getCredit()-1]);
		}else{
			holder.credit.setImageResource(R.mipmap.credit_0);
		}

		// A null impression list is the only test used here to tell an unevaluated member from an
		// evaluated one.
		if(bean.getImpression() == null){
			holder.go.setText(context.getString(R.string.to_evaluate));
		}else{
			holder.go.setText(context.getString(R.string.look_evaluate));
		}

		// Recreated on every bind and capturing the final bean, so a recycled row opens the member
		// now at this position.
		holder.go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, EvaluationMemberActivity.class);
				Bundle bundle = new Bundle();
				// These six extras are always sent; they describe the member whether or not an
				// evaluation exists.
				bundle.putInt("activity_id",bean.getActivity_id());
				bundle.putInt("user_id",bean.getUser_id());
				bundle.putString("head",bean.getHead());
				bundle.putString("nickname", bean.getNickname());
				bundle.putInt("credit",bean.getCredit());
				bundle.putInt("grade", bean.getGrade());
				// time_score, fun_score and impression are added only when an impression list
				// exists, so whether these keys are present matches the button text.
				if(bean.getImpression() != null) {
					bundle.putInt("time_score", bean.getTime_score());
					bundle.putInt("fun_score", bean.getFun_score());
					bundle.putStringArrayList("impression", bean.getImpression());
				}
				intent.putExtras(bundle);
				// Started from the context given to the constructor, not from the parent view.
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	class ViewHolder{
		RoundImageView header;
		TextView nickname;
		TextView grade;
		ImageView credit;
		Button go;
	}
}
