/*
 * Lists messages with a title, time and content per row under a back button and a title bar. The
 * adapter reads the activity's message list directly. The list starts empty and nothing here adds
 * to it, so the empty view is what shows.
 */
package com.galvotec.epos.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galvotec.epos.model.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息中心。消息由推送送达，这里的推送服务只是替身，所以列表开始时为空。
 */
public class MessageCenterActivity extends ExitActivity {
	/**
	 * The adapter reads this list directly, so any change needs notifyDataSetChanged to appear.
	 */
	private List<Message> mMessageList = new ArrayList<Message>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_center);

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_title)).setText("消息中心");

		ListView lvMessage = (ListView) findViewById(R.id.lv_message);
		// 没有消息时显示"暂无消息"
		lvMessage.setEmptyView(findViewById(R.id.tv_empty));
		// When the adapter count is 0 the list view shows the empty view instead of rows.
		lvMessage.setAdapter(new MessageAdapter());
	}

	class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mMessageList.size();
		}

		@Override
		public Object getItem(int position) {
			return mMessageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row position serves as the id, since messages carry no id used here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Recycled rows are reused and only their texts reset, so every field must be set each
			// time.
			if (view == null) {
				view = LayoutInflater.from(MessageCenterActivity.this).inflate(
						R.layout.view_message_center_list_item, parent, false);
			}
			Message message = mMessageList.get(position);
			((TextView) view.findViewById(R.id.tv_message_title)).setText(message.title);
			((TextView) view.findViewById(R.id.tv_message_time)).setText(message.createTime);
			((TextView) view.findViewById(R.id.tv_message_content)).setText(message.content);
			return view;
		}
	}
}
