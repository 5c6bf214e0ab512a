/*
 * Parses XML from a string, a file path or a stream into DOM nodes, reads nodes and their text by
 * XPath, and escapes or unescapes the five XML special characters. Parsing and querying share
 * state built once in the static block: one DocumentBuilderFactory with comments ignored,
 * validation off and external entities turned off where the parser supports it, and one XPath
 * object used under a lock on itself. A parse result is passed as the context node to getNode or
 * getNodeText, and the text helpers build on getNode, so a path with no match comes back as null
 * or as the given default.
 */
package com.bratevik.vialatm_utils;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLUtil
{
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static XPath xpathinstance = null;
	/**
	 * Built once below and shared; each parse asks it for a new DocumentBuilder.
	 */
	private static javax.xml.parsers.DocumentBuilderFactory documentfactoryinstance = null;

	static {

		// If setup fails here, both fields stay null and later parse and query calls fail with a
		// NullPointerException.
		try {

			documentfactoryinstance = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			documentfactoryinstance.setIgnoringComments(true);
			documentfactoryinstance.setValidating(false);
			// The feature calls sit in their own try, so a parser that rejects them still leaves
			// the factory and the XPath object usable.
			try {
				// keep external entities out of parsed documents
				documentfactoryinstance.setFeature("http://xml.org/sax/features/external-general-entities", false);
				documentfactoryinstance.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception er) {}

			xpathinstance = XPathFactory.newInstance().newXPath();
		} catch (Exception er) {}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static Node getNode(Node p_node, String p_path) throws Exception
	{
		// Returns null when the path matches nothing. The shared XPath instance is not
		// thread-safe, so callers take turns on it.
		synchronized (xpathinstance) {
			return (Node) xpathinstance.evaluate(p_path, p_node, XPathConstants.NODE);
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static String getNodeText(Node p_node) throws Exception
	{
		// A node with children gives all their text joined, for example text around a comment or
		// CDATA; one without gives its own value.
		return(p_node.getFirstChild() != null ?  p_node.getTextContent() : p_node.getNodeValue());
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static String getNodeText(Node p_node, String p_path) throws Exception
	{
		// A path that matches nothing gives null here rather than an exception.
		Node x_node = getNode(p_node, p_path);
		return(x_node == null ? null : getNodeText(x_node));
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static String getNodeText(Node p_node, String p_path, String defval) throws Exception
	{
		String x_ret = getNodeText(p_node, p_path);

		// defval also covers a matched element with no children, since an Element's getNodeValue()
		// is null.
		return(x_ret != null ? x_ret : defval);
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static Node getNodeFromString(String p_strnode) throws Exception
	{
		// Returns the Document root; for "<a><b>x</b></a>", getNodeText(doc, "/a/b") then gives
		// "x".
		return documentfactoryinstance.newDocumentBuilder().parse(new InputSource(new StringReader(p_strnode)));
	}	
	
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static Node getNodeFromFile(String p_filepath) throws Exception
	{
		return documentfactoryinstance.newDocumentBuilder().parse(new File(p_filepath));
	}	

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	public final static Node getNodeFromStream(InputStream p_inputstream) throws Exception
	{
		return documentfactoryinstance.newDocumentBuilder().parse(p_inputstream);
	}
	
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	public final static String entitify(String data) 
	{
		if (data == null) return null;

		// "&" is replaced first so the entities made by the later replacements are not escaped
		// again: "a<b & c" becomes "a&lt;b &amp; c".
		return data.replace("&","&amp;").replace("\"","&quot;").replace("'", "&apos;").replace("<","&lt;").replace(">", "&gt;");
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	public final static String unentitify(String data) 
	{
		if (data == null) return null;
		
		// "&amp;" must be replaced last, so "&amp;lt;" decodes to "&lt;" and not to "<".
		return data.replace("&gt;",">").replace("&quot;","\"").replace("&apos;", "'").replace("&lt;","<").replace("&amp;","&");
	}
}
