package com.emc.d2.api.utils;

import com.emc.common.java.crypto.D2CryptoUtil;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces the selectDql or locateDql query value of each http(s) URL in a body with a signed,
 * encrypted token. All other text is copied unchanged.
 */
public class D2ProtectParams {
	private static final Logger	LOG = LoggerFactory.getLogger(D2ProtectParams.class.getName());

    /**
     * Matches any URL.
     * 1. Is protocol is HTTP or HTTPS. 2. Does not match beyond terminating quote ("), right-angle bracket (>) or left-angle bracket (<).
     */
	
	private static final Pattern s_urlPattern = Pattern.compile("https?://[^\"<>]*");

	/**
     * The regular expression pattern used to match the supported HTML. 
     * IMPORTANT: The pertinent value MUST be in Group 2 in a successful match!
     * NOTE: this pattern explicitly matches on "selectDql" or "locateDql"
     */
    private static final Pattern s_parmPattern =  // Match the expected entire URL string and capture query param value in Group 2
					Pattern.compile("https?://.*[?&](selectDql|locateDql)=([^&\"\n]*)");
	/**
	 * Replaces specified query parameters in HTML with encrypted-link 
	 * equivalents. 
	 * 
	 * @param p_body Body to convert matching params for. 
	 * @return String. Converted body. 
	 */
	public static String protectParams(final String p_body) {
		// Null or empty bodies are returned unchanged. Any exception empties the whole result.
		if(null != p_body && ! p_body.isEmpty()) try {
			// Match one URL at a time
			final Matcher urlMat = s_urlPattern.matcher(p_body);
			int numMatches = 0;
			StringBuffer sb = new StringBuffer();
			while(urlMat.find()){	++numMatches;
				final String rawUrl = urlMat.group();
				// Unescaping lets HTML-encoded URLs match. wasHtml then re-escapes the rewritten
				// URL so the body keeps its encoding.
				final String urlStr = StringEscapeUtils.unescapeHtml(rawUrl); // defaults include &lt;, &gt; and &quot; but also &#nn; and &#xhh;
				final boolean wasHtml = ! rawUrl.equals(urlStr);
				// Because the .* in the pattern is greedy, only the last selectDql or locateDql
				// parameter of a URL is replaced.
				final Matcher paramMat = s_parmPattern.matcher(urlStr);
				final StringBuffer sbp = new StringBuffer(); // will append URL if there is no parameter match
				if(paramMat.find()){
					paramMat.groupCount();
					final String g0 = paramMat.group(0);     // is entire match;     = URLstring
					final String g2 = paramMat.group(2);     // is value of g1 param in match
					// The value is URL-decoded first, so the token carries the plain query text.
					final String decoded = URLDecoder.decode(g2, "UTF-8");
					String replacement = g0.substring(0, g0.length() - g2.length()) + D2CryptoUtil.encryptSignTransientValue(decoded); // replace g2 at the end of g0 with token
					if(wasHtml) replacement = StringEscapeUtils.escapeHtml(replacement);
					paramMat.appendReplacement(sbp, Matcher.quoteReplacement(replacement));
					// keep the rest of the URL following the matched parameter
					final String tail = urlStr.substring(paramMat.end());
					sbp.append(wasHtml ? StringEscapeUtils.escapeHtml(tail) : tail);
				} else sbp.append(rawUrl); // no parameter match, so add URL unchanged
				// quoteReplacement keeps $ and \ in the URL from being read as group references.
				urlMat.appendReplacement(sb, Matcher.quoteReplacement(sbp.toString()));
			} // while find URL
			// When the body holds no URL, the original instance is returned as is.
			if(numMatches == 0) return p_body;
			urlMat.appendTail(sb);
			return sb.toString();
		} catch(Exception ex){
			LOG.info("caught execption: \"{}\"", ex.toString() );
			return "";
		}
		else return p_body;
	}

}
