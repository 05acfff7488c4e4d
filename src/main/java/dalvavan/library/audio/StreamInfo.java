/*
 * Collects one stream's playback state as named integer and boolean elements plus its StreamData,
 * and renders them as a single XML-like block. CommandParser fills in the id, autopop and stream
 * data. The other fields start at 0 and change only through their setters. copyFrom moves every
 * field from another instance in one call.
 */
package dalvavan.library.audio;

public class StreamInfo extends IntElement {
	private IntElement id;
	private IntElement length;
	private IntElement position;
	private IntElement bufferedLength;
	private IntElement statusCode;
	/**
	 * These three are created at declaration and the rest in the constructor; either way every
	 * element starts at 0 or false.
	 */
	private IntElement reason = new IntElement("reason",0);
	private IntElement streamIndex = new IntElement("streamindex",0);
	private BooleanElement autopop = new BooleanElement("autopop",false);
	
	private StreamData streamData;
	
	//インスタンスの生成
	public StreamInfo() {
		super("streaminfo");
		this.id = new IntElement("id",0);
		this.length = new IntElement("length",0);
		// The position element is rendered under the tag pos, not position.
		this.position = new IntElement("pos",0);
		this.bufferedLength = new IntElement("bufferedLength",0);
		this.statusCode = new IntElement("statuscode",0);
	}
	
	public void setStreamData(StreamData streamData) {
		this.streamData = streamData;
	}
	
	public void setBufferedLength(int bufferedLength) {
		this.bufferedLength.setValue(bufferedLength);
	}
	
	//ストリームID
	public void setId(int id) {
		this.id.setValue(id);
	}
	
	//ストリームID
	public int getId() {
		return this.id.getValue();
	}
	
	//再生時間
	public int getLength() {
		return this.length.getValue();
	}
	
	//再生位置
	public int getPosition() {
		return this.position.getValue();
	}
	
	//状態コード値
	public void setStatusCode(int statusCode) {
		this.statusCode.setValue(statusCode);
	}
	
	public void setStreamIndex(int streamIndex) {
		this.streamIndex.setValue(streamIndex);
	}

	//ストリーム情報
	public StreamData getStreamData() {
		return this.streamData;
	}
	
	public int getStreamIndex() {
		return this.streamIndex.getValue();
	}

	//ストリーム情報を文字列として取得
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("<" + this.tagName + ">");
		buf.append(this.id.toString());
		buf.append(this.length.toString());
		buf.append(this.position.toString());
		buf.append(this.bufferedLength.toString());
		buf.append(this.statusCode.toString());
		buf.append(this.reason.toString());
		buf.append(this.streamIndex.toString());
		buf.append(this.autopop.toString());
		buf.append("<streams>");
		if (this.streamData != null) {
			buf.append(this.streamData.toString());
		}
		buf.append("</streams>");
		buf.append("</" + this.tagName + ">");
		return buf.toString();
	}
	
	public void setAutopop(boolean autopop) {
		this.autopop.setValue(autopop);
	}
	
	public boolean isAutopop() {
		return this.autopop.getValue();
	}
	
	public int getBufferedLength() {
		return bufferedLength.getValue();
	}
	
	public void setLength(int length) {
		this.length.setValue(length);
	}
	
	public void setPosition(int position) {
		this.position.setValue(position);
	}
	
	public void setReason(int reason) {
		this.reason.setValue(reason);
	}
	
	public int getReason() {
		return this.reason.getValue();
	}

	public int getStatusCode() {
		return this.statusCode.getValue();
	}

	/**
	 * Copies values into this instance's own elements, but streamData is assigned by reference, so
	 * both instances then hold the same StreamData object. Returns false and changes nothing when
	 * o is null.
	 */
	public boolean copyFrom(StreamInfo o) {
		if (o != null) {
			this.setId(o.getId());
			this.setLength(o.getLength());
			this.setPosition(o.getPosition());
			this.setBufferedLength(o.getBufferedLength());
			this.setStatusCode(o.getStatusCode());
			this.setReason(o.getReason());
			this.setStreamIndex(o.getStreamIndex());
			this.setAutopop(o.isAutopop());
			this.setStreamData(o.getStreamData());
			return true;
		} else {
			return false;
		}
	}
}
