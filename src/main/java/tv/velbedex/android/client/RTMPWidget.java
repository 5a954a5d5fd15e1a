/*
 * Shows RTMP session events as a list of colored text lines, plus a two-line status of connection
 * state and frame drops. Each RTMPSessionListener callback turns its event into a message through
 * addMessage. addMessage either adds a TextView to the events container or, before inflation has
 * found that container, buffers the text and its level in two parallel lists that onFinishInflate
 * replays in order. Frame-drop callbacks add to counters and connection callbacks set mConnected;
 * both then redraw through updateUi, which writes to the status TextViews found by
 * onFinishInflate.
 */
package tv.velbedex.android.client;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.velbedex.R;

public class RTMPWidget extends LinearLayout implements RTMPSessionListener {
	
	private final static Logger logger = LoggerFactory.getLogger(RTMPWidget.class);
	
	/**
	 * Message levels that pick the text color in addMessage and in the replay loop; any other
	 * value leaves the TextView's default color.
	 */
	private final static int ERROR = 1;
	private final static int WARNING = 2;
	private final static int INFO = 3;
	
	LinearLayout mEventsContainer = null;
	TextView mConnectionStateText = null;
	TextView mFrameDropText = null;
	
	/**
	 * Parallel buffers: entry i of messagePool and entry i of messageTypePool describe the same
	 * pending message, so both are appended together.
	 */
	ArrayList<String> messagePool = null;
	ArrayList<Integer> messageTypePool = null;
	
	private int ORANGE = 0xFFF99200;

	public RTMPWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		messagePool = new ArrayList<String>();
		messageTypePool = new ArrayList<Integer>();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mEventsContainer = (LinearLayout) findViewById(R.id.rtmp_messages);
		mConnectionStateText = (TextView) findViewById(R.id.rtmp_connection_status);
		mFrameDropText = (TextView) findViewById(R.id.rtmp_framedrop);
		
		// Replays messages that arrived before inflation, walking both buffers in step so each
		// text keeps the color of its own level.
		if(messagePool.size() > 0){
			Iterator<String> itMessage = messagePool.iterator();
			Iterator<Integer> itType = messageTypePool.iterator();
			while(itMessage.hasNext()){
				TextView tv = new TextView(getContext());
				int type = itType.next();
				String massage = itMessage.next();
				tv.setText(massage);
				switch(type){
					case ERROR : tv.setTextColor(Color.RED);
					break;
					case WARNING : tv.setTextColor(ORANGE);
					break;
					case INFO : tv.setTextColor(Color.GREEN);
					break;
				}
				
				mEventsContainer.addView(tv);
			}
			messagePool.clear();
		}
		addMessage("Test message!", INFO);
		addMessage("Test error message!", INFO);
	}
	
	/**
	 * Adds the message at once when the container exists; otherwise it is buffered, so events
	 * raised before inflation are kept for the replay.
	 */
	private void addMessage(String message, int type){
		if(mEventsContainer != null){
			TextView tv = new TextView(getContext());
			tv.setText(message);
			switch(type){
				case ERROR : tv.setTextColor(Color.RED);
				break;
				case WARNING : tv.setTextColor(ORANGE);
				break;
				case INFO : tv.setTextColor(Color.GREEN);
				break;
			}
			mEventsContainer.addView(tv);
		} else {
			messagePool.add(message);
			messageTypePool.add(type);  
		}
	}
	
	/**
	 * State read by updateUi: mFramesDropped and mFrameCount are running totals since the last
	 * publish, the mLast fields hold the most recent report, and mDropPercent is the ratio sent
	 * with that report.
	 */
	private boolean mConnected;
	private float mDropPercent;
	private int mFramesDropped;
	private int mFrameCount;
	private int mLastFrameDropped;
	private int mLastFrameCount;
	
	/**
	 * The connection line is always rewritten, the frame-drop line only while connected, so after
	 * a disconnect it keeps its last text. With 15 dropped of 300 frames the sum shows 5%; with
	 * mFrameCount at 0 the float division gives NaN and the int cast prints 0%. A last ratio of
	 * 0.1234 becomes 123 after the int cast of ratio×1000 and prints as 12.3%.
	 */
	private void updateUi() {
		StringBuffer sb = new StringBuffer();
		sb.append("Connected: ");
		sb.append(mConnected);
		mConnectionStateText.setText(sb.toString());
		// Empties the same buffer so it can build the second line.
		sb.setLength(0);
		if(mConnected){
			sb.append("Framedropping | Sum: ")
				.append(mFramesDropped).append("/").append(mFrameCount)
				.append(" (" + (int)((float)mFramesDropped / (float)mFrameCount * 100) + "%)")
				.append(" | Last: ")
				.append(mLastFrameDropped).append("/").append(mLastFrameCount)
				.append(" (" + (int) (mDropPercent*1000)/10f + "%)");
			mFrameDropText.setText(sb.toString());
		}
	}

	@Override
	public void onRecordStarted(String recordPath) {
		addMessage("onRecordStarted("+recordPath+")", INFO);
	}

	@Override
	public void onRecordSaved(String recordId) {
		addMessage("onRecordSaved("+recordId+")", INFO);
	}

	@Override
	public void onRecordLimitExceeded() {
		addMessage("onRecordLimitExceeded", INFO);
	}

	@Override
	public void onRecordReady() {
		addMessage("onRecordReady", INFO);		
	}

	@Override
	public void onViewerCountChanged(boolean isAvailable, int viewerCount) {
		addMessage("onViewerCountChanged: enabled:"+isAvailable+", viewers:"+viewerCount+")", INFO);		
	}

	@Override
	public void onAllViewerCountChanged(boolean isAvailable, int viewerCount) {
		addMessage("onViewerCountChanged: enabled:"+isAvailable+", allViewers:"+viewerCount+")", INFO);		
	}

	@Override
	public void onPollResult(int pollId, int positive, int negative) {
		addMessage("onRtmpPollResult(yes:"+positive+", no:"+negative+")", INFO);		
	}

	@Override
	public void onRecordError() {
		addMessage("onRecordError", ERROR);
	}

	@Override
	public void onRecordTimerWarning(int elapsed) {
		addMessage("onRecordTimerWarning", WARNING);
	}

	@Override
	public void onNewServer(String newServer) {
		addMessage("onNewServer("+newServer+")", WARNING);
	}

	@Override
	public void onStreamPublished() {
		// Starts fresh totals for the new stream; mDropPercent and mConnected keep their values.
		addMessage("onStreamPublished", INFO);
		
		mFramesDropped = 0;
		mFrameCount = 0;
		mLastFrameCount = 0;
		mLastFrameDropped = 0;
		
		updateUi();
	}

	@Override
	public void onReconnecting(boolean isReconnecting) {
		addMessage("onReconnecting("+isReconnecting+")", WARNING);
	}

	@Override
	public void onReconnectFailed() {
		addMessage("onReconnectFailed", ERROR);
	}

	@Override
	public void onQueueLengthWarning(int qLen) {
		addMessage("onRtmpQueueWarning(queue size: " + qLen + ")", WARNING);
	}

	@Override
	public void onFrameDropInfo(int droppedFrameCount, int totalFrameCount, float dropRatio) {
		
		// The latest report feeds the Last part, and it is also added into the running totals
		// shown as Sum.
		mLastFrameDropped = droppedFrameCount;
		mLastFrameCount = totalFrameCount;
		mDropPercent = dropRatio;
		
		mFramesDropped += mLastFrameDropped;
		mFrameCount	+= mLastFrameCount;
		
		updateUi();
	}

	@Override
	public void onConnectionError(RTMPEvent error) {
		// Marks the session as disconnected, so updateUi stops refreshing the frame-drop line.
		mConnected = false;
		updateUi();
		addMessage(String.format("ConnectionError: %s", error), ERROR);
	}

	@Override
	public void onConnectionSuccess() {
		mConnected = true;
		updateUi();
		addMessage("ConnectionSuccess", INFO);
	}

	@Override
	public void onTaglineChanged(String newTagline) {
		addMessage("Tagline changed: " + newTagline, INFO);		
	}

	@Override
	public void onChannelInfoChanged() {
		addMessage("Channel info changed", INFO);
	}

	@Override
	public void onStreamError() {
		addMessage("Stream error", ERROR);
	}

	@Override
	public void onStreamDeleted() {
		addMessage("Stream deleted", INFO);
	}

	@Override
	public void onSessionOrChannelError() {
		
	}

	@Override
	public void onStreamIdChanged(long newStreamId) {
		addMessage(String.format("StreamId: %d", newStreamId), INFO);
	}

	@Override
	public void onRecordContinued() {
		addMessage("Record continued", INFO);
	}

	@Override
	public void onRecordDropped() {
		addMessage("Record dropped", INFO);
	}

	@Override
	public void onRecordSplit() {
		addMessage("Record split", INFO);
	}
}
