package com.meldavo.nativenetworking.messaging;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.util.XmppDateTime;

import java.util.Date;

/**
 * Message archive query (XEP-0313, namespace urn:xmpp:mam:tmp) for the messages stored since the
 * given time; the server answers with the archived messages wrapped in result/forwarded elements.
 */
public class XEP313 extends IQ {

	public static final String ELEMENT = "query";
	public static final String NAMESPACE = "urn:xmpp:mam:tmp";

	private final String start;

	public XEP313(long lastFetchTime) {
		super(ELEMENT, NAMESPACE);
		setType(Type.get);
		start = XmppDateTime.formatXEP0082Date(new Date(lastFetchTime));
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		xml.element("start", start);
		return xml;
	}
}
