/*
 * Pairs a stream URL with optional type metadata and renders both as nested XML-like text, with
 * the url element first.
 */
package dalvavan.library.audio;

public class StreamData extends IntElement {

	private StringElement url;
	private StreamTypeInfo metadata;
	
	//インスタンスの生成
	public StreamData() {
		super("streamdata");
		this.url = new StringElement("url");
	}
	
	//ストリームのURLを設定
	public void setUrl(String url) {
		this.url.setValue(url);
	}
	//マテリアル情報
	public StreamTypeInfo getMetadata() {
		return this.metadata;
	}
	//ストリームのURL
	public String getUrl() {
		return this.url.getValue();
	}
	//ストリーム情報を文字列として取得
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("<" + this.tagName + ">");
		buf.append(this.url.toString());
		// Metadata stays null until setMetadata is called, and it is left out of the text until
		// then.
		if (this.metadata != null) {
			buf.append(this.metadata.toString());
		}
		buf.append("</" + this.tagName + ">");
		return buf.toString();
	}

	public void setMetadata(StreamTypeInfo metadata) {
		this.metadata = metadata;
	}	
}
