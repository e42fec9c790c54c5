/*
 * Apache HttpClient redirect strategy that follows a redirect only when its Location host, and any
 * WISPr login URL found in the response body, falls inside a fixed domain allow-list; otherwise it
 * throws ProtocolException. Each call to isRedirected parses the response body for WISPr gateway
 * parameters and stores them in a field, which the caller reads through the getter once the
 * request completes. When parameters are found, redirect following stops so the caller can act on
 * them.
 */
package jp.ne.wi2.i2.auth.wispr.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import jp.ne.wi2.i2.auth.client.AuthHttpContext;
import jp.ne.wi2.i2.auth.wispr.bean.WISPAccesssGatewayParam;
import jp.ne.wi2.i2.auth.wispr.util.WISPrUtil;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class WISPrAuthRedirectStrategy extends DefaultRedirectStrategy {

	protected static final List<String> filterDomainList = Arrays.asList(
			"service.wi2.ne.jp", 
			"service2.wi2.ne.jp", 
			"kddi.com", 
			"securelogin.wi2free.wi2.ne.jp", 
			"w-lan.jp");

	private WISPAccesssGatewayParam wispAccessGatewayParam = null;
	
	private boolean isAllowWISPrRedirect(String domain) {
		for (String targetDomain : filterDomainList) {
			// Matching is exact or on a dot-prefixed suffix, so "a.kddi.com" passes while
			// "evilkddi.com" does not.
			if (domain.equals(targetDomain) || domain.endsWith("." + targetDomain)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isRedirected(
			final HttpRequest request,
			final HttpResponse response,
			final HttpContext context) throws ProtocolException {
		Header locationHeader = response.getFirstHeader("location");
		if (locationHeader != null) {
			try {
				String redirectLocation = locationHeader.getValue();
				URI uri = new URI(redirectLocation);
				// A relative Location has no host, so it skips the allow-list check.
				if (uri.getHost() != null && !isAllowWISPrRedirect(uri.getHost())) {
					throw new ProtocolException("redirect domain not allowed. domain: " + uri.getHost());
				}
			} catch (URISyntaxException use) {
				throw new ProtocolException("redirect domain Error " + use.getMessage());
			}
		}
		
		try {
			// Reads the whole entity as text, which consumes the body; on IOException the field
			// keeps whatever an earlier call stored.
			wispAccessGatewayParam = WISPrUtil.parseHtml(EntityUtils.toString(response.getEntity()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (wispAccessGatewayParam != null && wispAccessGatewayParam.isRedirectType()) {
			// The user name and password are posted to the LoginURL, so its host passes the same filter.
			try {
				String loginHost = new URI(wispAccessGatewayParam.getRedirectType().getLoginUrl()).getHost();
				if (loginHost == null || !isAllowWISPrRedirect(loginHost)) {
					throw new ProtocolException("login domain not allowed. domain: " + loginHost);
				}
			} catch (URISyntaxException use) {
				throw new ProtocolException("login domain Error " + use.getMessage());
			}
		}

		// Any parsed gateway parameters end redirect following, so this response is handed back as
		// the final one.
		if (wispAccessGatewayParam != null) {
			return false;
		} else {
			return super.isRedirected(request, response, context);
		}
	}
	
	@Override
	protected boolean isRedirectable(String method) {
		// Case-insensitive match on the POST enum name.
		if (AuthHttpContext.HttpMethod.POST.name().equalsIgnoreCase(method))
			return true;
		return super.isRedirectable(method);
	}
	
	public WISPAccesssGatewayParam getWispAccessGatewayParam() {
		return wispAccessGatewayParam;
	}
}
