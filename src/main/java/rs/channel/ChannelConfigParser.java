/*
 * A SAX handler that reads a channel configuration whose root element is OGInfo and collects three
 * results: a set of ChannelInfo entries, logger servers as "address:port" strings, and unicast
 * URLs. The parse runs inside the constructor, so the getters are ready once it returns. The flags
 * inChannel, inLogger and inUnicast record which enclosing element is open, so each host element
 * is routed to the current channel, the logger list or the unicast list. If the first element is
 * not OGInfo, every later event is ignored, and isIgnored reports that. The log helpers discard
 * their messages.
 */
package rs.channel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
   チャンネルの設定ファイルをパースする．
 */
public class ChannelConfigParser extends DefaultHandler
{
// インスタンス変数
private String          rootElement  = null; // 主に一貫性の確認用

// フラグ
private boolean inChannel = false;
/**
 * Set by the start tag and cleared by the end tag of its element; they do not count nesting.
 */
private boolean inLogger  = false;
private boolean inUnicast = false;
private boolean strict = false;
/**
 * Once set, both startElement and endElement return at once for the rest of the document.
 */
private boolean ignoreAll = false;

private List logServers;
private ChannelInfo currentChannel;
/**
 * A HashSet of ChannelInfo, which defines no equals or hashCode, so two channel elements with the
 * same id are both kept.
 */
private Set channels;
private List unicastUrls;

// タグ名
private static final String ROOT_TAG     = "OGInfo";
private static final String CHANNEL_TAG  = "channel";
private static final String HOST_TAG     = "host";


// 属性名と属性値
private static final String ID_ATTR      = "id";
private static final String PREF_ATTR    = "pref";
private static final String TYPE_ATTR    = "type";
	private static final String SOURCE_TYPE  = "source";
	private static final String SAKURA_TYPE  = "sakura";
private static final String ADDRESS_ATTR = "address";
private static final String PORT_ATTR    = "port";
private static final String URL_ATTR     = "url";


private static final String LOGGER_TAG   = "logger";
private static final String UNICAST_TAG  = "unicast";


/**
  コンストラクタ
  @param path 設定ファイルのパス
  @throws IOException ファイル入出力での例外
  @throws SAXException パースの例外
  @throws ParserConfigurationException パーサーの設定例外
 */
public ChannelConfigParser(final String path,final boolean strict)
	throws IOException,SAXException,ParserConfigurationException {
	this.strict = strict;
	channels = new HashSet();
	logServers = new ArrayList();
	unicastUrls = new ArrayList();
	parse(path);
}

/**
  コンストラクタ
  @param path 設定ファイルのパス
  @throws IOException ファイル入出力での例外
  @throws SAXException パースの例外
  @throws ParserConfigurationException パーサーの設定例外
 */
public ChannelConfigParser(final String path)
	throws IOException,SAXException,ParserConfigurationException {
	this(path,false);
}

public Set getChannels() {
	return channels;
}
public List getLogServers() {
	return logServers;
}
public List getUnicastUrls() {
	// Shuffles the stored list in place on each call and returns that same list, so every caller
	// sees the new order.
	Collections.shuffle(unicastUrls);
	return unicastUrls;
}

private void logDebug(String message) {
	// 出力しない
}

private void logError(Exception ex) {
	// 出力しない
}

private void logWarning(String message) {
	// 出力しない
}

private void parse(final String path) throws ParserConfigurationException,SAXException,IOException {
	SAXParserFactory factory = SAXParserFactory.newInstance();
	// 外部エンティティを読み込まない
	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	SAXParser parser         = factory.newSAXParser();
	parser.parse(path,this);
}

// DefaultHandlerオーバライド

/**
  @see org.xml.sax.ContentHandler#startDocument()
 */
@Override
public void startDocument() {
	rootElement = null;
}

@Override
public void startElement(
		final String    uri, 
		final String    localName,
		final String    qName, // qName = Element name
		final Attributes attr) {
	if(ignoreAll)
		return;
	// The first element seen becomes the root; startDocument clears it, so a parser reused for
	// another file checks again.
	if(rootElement == null) {
		logDebug("root elem: " + qName);
		rootElement = qName;
	}

	if(!rootElement.equals(ROOT_TAG)) {
		logWarning("invalid XML. Ignore this XML.");
		ignoreAll = true;
		return;
	}
	// All attributes are read up front, whichever element this is; most are used only for channel
	// and host elements.
	String chID = attr.getValue(ID_ATTR);
	String pref = attr.getValue(PREF_ATTR);
	String type_value = attr.getValue(TYPE_ATTR);
	String address_value = attr.getValue(ADDRESS_ATTR);
	String port_value = attr.getValue(PORT_ATTR);
	String url_value = attr.getValue(URL_ATTR);
	int port; int preference;
	InetSocketAddress socketAddress;
	if(qName.equals(CHANNEL_TAG)) {
		// A channel without id or a usable numeric pref is skipped; inChannel stays false, so its
		// host elements are dropped too. For example, pref "x" fails to parse and skips the whole
		// channel.
		if(chID == null || chID.equals("")) {
			logWarning("missing chID. ignore this channel TAG.");
			return;
		}
		if(pref == null || pref.equals("")) {
			logWarning("missing pref. ignore this channel TAG.");
			return;
		}
		try {
			preference = Integer.parseInt(pref);
		}
		catch(NumberFormatException ex) {
			logError(ex);
			logWarning("invalid pref. ignore this channel TAG.");
			return;
		}
		currentChannel = null;
		currentChannel = new ChannelInfo();
		currentChannel.setId(chID);
		currentChannel.setPref(preference);
		logDebug("create new channel info. ch:" + chID + " pref:" + preference);
		inChannel = true;
	}
	else if(qName.equals(LOGGER_TAG)) {
		inLogger = true;
	}
	else if(qName.equals(UNICAST_TAG)) {
		inUnicast = true;
	}
	else if(qName.equals(HOST_TAG)) {
		// A host outside channel and logger is used only inside unicast, and then only its url
		// attribute; anywhere else it is ignored.
		if(!(inChannel || inLogger)) {
			if(inUnicast) {
				if(url_value == null || url_value.equals("")) {
					logWarning("missing URL for unicast backup. ignore this unicastTAG");
					return;
				}
				unicastUrls.add(url_value);
				return;
			}
			return;
		}
		if(address_value == null || address_value.equals("")) {
			logWarning("missing host address. ignore this " + (inChannel ? "channel" : "logger") + " TAG"+
						(inChannel ? " at ch:" + currentChannel.getId() : ".")						
						);
			return;
		}
		if(port_value == null || port_value.equals("")) {
			logWarning("missing " + address_value + "'s port. ignore this " + (inChannel ? "channel" : "logger") + " TAG"+
						(inChannel ? " at ch:" + currentChannel.getId() : ".")						
						);
			return;
		}
		// A port that fails to parse, such as "abc", skips only this host; the channel keeps its
		// other hosts.
		try {
			port = Integer.parseInt(port_value);
		}
		catch(NumberFormatException ex) {
			logError(ex);
			logWarning("invalid " + address_value + "'s port. ignore this " + (inChannel ? "channel" : "logger") + " TAG"+
						(inChannel ? " at ch:" + currentChannel.getId() : ".")						
						);
			return;
		}
		try {
			// InetAddress.getByName may do a name lookup, so an unresolvable host name skips only
			// this host.
			socketAddress = new InetSocketAddress(InetAddress.getByName(address_value),port);
		}
		catch(UnknownHostException ex) {
			logError(ex);
			logWarning("invalid host socket address (" + address_value + ":" + port + "). ignore this "
						+ (inChannel ? "channel" : "logger") + " TAG" +
						(inChannel ? " at ch:" + currentChannel.getId() : ".")						
						);
			return;
		}
		if(socketAddress == null) {
				return;
		}
		if(inChannel) {
			// A channel host with no type counts as sakura; "source" replaces any earlier source
			// address, while sakura hosts add to the list.
			if(type_value == null || type_value.equals("")) {
				type_value = SAKURA_TYPE;
			}
			if(type_value.equals(SOURCE_TYPE)) {
				currentChannel.setSourceAddress(socketAddress);
			}
			else if(type_value.equals(SAKURA_TYPE)) {
				currentChannel.addSakuraAddress(socketAddress);
			}
			else {
				logWarning("invalid " + socketAddress.toString() + "'s host type. ignore this " 
						+ "channel" + "TAG"+
						" at ch:" + currentChannel.getId() );						
			}
		}
		else if(inLogger) {
			logDebug("add new log server: " + address_value + ":" + port);
			logServers.add(new StringBuilder(address_value).append(":").append(port).toString());
		}
	}
}

/**
  @see org.xml.sax.ContentHandler#characters(char[], int, int)
 */
@Override
public void characters(final char[] ch,final int start,final int length) {
	// アクション無し
}

@Override
public void endElement(
		final String uri,
		final String localName,
		final String qName) {
	if(ignoreAll) 
		return;
	// A channel is added to the set only when its end tag arrives, so a channel that is never
	// closed is not kept.
	if(qName.equals(CHANNEL_TAG)) {
		inChannel = false;
		if(currentChannel != null) {
			channels.add(currentChannel);
			currentChannel = null;
		}
	}
	else if(qName.equals(LOGGER_TAG)) {
		inLogger = false;
	}
	else if(qName.equals(UNICAST_TAG)) {
		inUnicast = false;
	}
}

/**
  @see org.xml.sax.ContentHandler#endDocument()
 */
@Override
public void endDocument() {
	// アクション無し
}

public boolean isIgnored() {
	return ignoreAll;
}

}
