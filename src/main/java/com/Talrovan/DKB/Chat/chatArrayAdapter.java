/*
 * Renders chat messages as rows showing sender, time, HTML content and an optional picture.
 * getView picks the sender name, either through a visitor lookup in GlobalData.privateChats or
 * from senderName. It lets GlobalData.formatChatInfo reformat operator and system messages, and
 * renders the HTML with imageGetter so emoticon img tags become drawables. pictureSource then
 * finds a non-emoticon picture, loadLocal decodes a scaled-down local copy, and ImgOnClickListener
 * opens its address in an image screen. Any exception in a row is logged, and the row is returned
 * as far as it was filled.
 */
package com.Talrovan.DKB.Chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Talrovan.DKB.R;
import com.BrinoRia.ChatMessage;
import com.BrinoRia.Enum.ChatInfoType;
import com.Utility.lib.DateUtil;
import com.Utility.lib.ErrorLogger;
import com.Utility.lib.StringUtils;
import com.android.business.GlobalData;
import com.android.business.ResourceLookup;
import com.android.business.VisitorSession;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 聊天消息列表的适配器，每条消息一行（R.layout.chat_item）。
 */
public class chatArrayAdapter extends ArrayAdapter<ChatMessage> {

	/**
	 * Captures the quoted src of each img tag, ignoring case; for example, <IMG alt=x src='a.png'>
	 * yields a.png. Unquoted src values are not matched.
	 */
	private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*?src\\s*=\\s*[\"']([^\"']+)[\"']",
			Pattern.CASE_INSENSITIVE);

	protected GlobalData global;
	private String tag = getClass().getName();
	/**
	 * One listener is shared by all rows and reads the picture address from the clicked view's
	 * tag.
	 */
	private ImgOnClickListener imgOnClick = new ImgOnClickListener();

	/**
	 * textViewResourceId（调用方传入R.id.chat_list_contains）不用于生成行，行总是R.layout.chat_item。
	 */
	public chatArrayAdapter(Context context, int textViewResourceId, List<ChatMessage> objects,
			GlobalData global) {
		super(context, R.layout.chat_item, objects);
		this.global = global;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		try {
			if (view == null)
				view = LayoutInflater.from(getContext()).inflate(R.layout.chat_item, parent, false);
			ChatMessage message = getItem(position);
			TextView name = (TextView) view.findViewById(R.id.chat_item_name);
			TextView time = (TextView) view.findViewById(R.id.chat_item_time);
			TextView content = (TextView) view.findViewById(R.id.chat_item_content);
			ImageView img = (ImageView) view.findViewById(R.id.chat_item_img);

			// Visitor messages take the name from the visitor's session; all other messages use
			// senderName as sent.
			name.setText(message.infoType == ChatInfoType.visitormsg ? visitorName(message) : message.senderName);
			time.setText(DateUtil.format(DateUtil.TIME_FORMAT, message.time));

			// 客服与系统消息按GlobalData的格式显示
			String html = message.content == null ? "" : message.content;
			// An empty result from formatChatInfo keeps the raw content.
			if (message.infoType == ChatInfoType.operatormsg || message.infoType == ChatInfoType.systemmsg) {
				String formatted = global.formatChatInfo(message);
				if (!StringUtils.isEmpty(formatted))
					html = formatted;
			}
			content.setText(Html.fromHtml(html, imageGetter, null));

			// 消息中的图片（非表情）
			String src = pictureSource(message);
			// Recycled rows may still show an earlier picture, so the no-picture case hides the
			// view and drops its listener.
			if (src == null) {
				img.setVisibility(View.GONE);
				img.setOnClickListener(null);
			} else {
				// The placeholder goes in first; a remote address keeps it, because loadLocal only
				// decodes files on the device.
				img.setImageResource(R.drawable.ic_picture);
				Bitmap bm = loadLocal(src);
				if (bm != null)
					img.setImageBitmap(bm);
				// The tag carries the address to ImgOnClickListener.
				img.setTag(src);
				img.setOnClickListener(imgOnClick);
				img.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			ErrorLogger.getInstance().log(tag + "_getView", ex);
			Log.e(tag, "getView", ex);
		}
		return view;
	}

	/**
	 * 访客消息的发送者：会话中的访客名称，没有时为“访客”。
	 */
	private String visitorName(ChatMessage message) {
		String name = null;
		// Looks up the session by visitorId first, then falls back to scanning all sessions for
		// the same sessionId.
		if (global.privateChats != null) {
			VisitorSession vs = global.privateChats.get(message.visitorId);
			if (vs == null || vs.lastSessionInfo == null) {
				for (VisitorSession s : global.privateChats.values()) {
					if (s.lastSessionInfo != null && s.lastSessionInfo.sessionId.equals(message.sessionId)) {
						vs = s;
						break;
					}
				}
			}
			if (vs != null && vs.lastSessionInfo != null)
				name = vs.lastSessionInfo.visitorName;
		}
		// A missing or empty name gives the chat_visitor string.
		return StringUtils.isEmpty(name) ? getContext().getString(R.string.chat_visitor) : name;
	}

	/**
	 * 消息所带图片的地址（filePath或内容中非表情的img），没有时为null。
	 */
	private static String pictureSource(ChatMessage message) {
		// An attached file takes priority over any img in the content.
		if (!StringUtils.isEmpty(message.filePath))
			return message.filePath;
		if (message.content == null)
			return null;
		Matcher m = IMG_SRC.matcher(message.content);
		while (m.find()) {
			String src = m.group(1).trim();
			// Addresses that ResourceLookup knows are emoticons, which imageGetter draws inline,
			// so they are skipped here.
			if (ResourceLookup.getResourceId(src) != 0)
				continue;// 表情
			String lower = src.toLowerCase(Locale.US);
			// Only remote URLs, file URLs, absolute paths or existing relative files count, and
			// the first such match is returned.
			if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("file://")
					|| src.startsWith("/") || new File(src).exists())
				return src;
		}
		return null;
	}

	/**
	 * 读取本地图片（缩小到约320像素），不是本地文件或读取失败时为null。
	 */
	private static Bitmap loadLocal(String src) {
		String path = src.toLowerCase(Locale.US).startsWith("file://") ? src.substring(7) : src;
		if (!new File(path).isFile())
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the image size, without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the power-of-two sample while one more halving would still leave at least 320 px
		// on either side. For a 1280x960 image, 640 and 320 pass and 160 stops, so a sample of 4
		// gives 320x240.
		while (opts.outWidth / (sample * 2) >= 320 || opts.outHeight / (sample * 2) >= 320)
			sample *= 2;
		// A fresh Options drops inJustDecodeBounds, so the second pass decodes pixels.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 表情图片：按地址中的文件名取drawable，没有时为null。
	 */
	Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			Drawable d = null;
			try {
				int resourceId = ResourceLookup.getResourceId(source);
				// Non-emoticon sources return null here; pictureSource shows those pictures
				// separately.
				if (resourceId == 0)
					return null;
				d = getContext().getResources().getDrawable(resourceId);
				// Html draws the drawable at its bounds, so they are set to its intrinsic size.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			} catch (Exception e) {
				Log.d(tag, "getDrawable", e);
			}
			return d;
		}
	};

	/**
	 * 点击图片：用ActivityImage查看原图。
	 */
	class ImgOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getTag() == null)
				return;
			Context context = v.getContext();
			Intent intent = new Intent(context, ActivityImage.class);
			intent.putExtra("ImgURL", v.getTag().toString());
			// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
			if (!(context instanceof android.app.Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
