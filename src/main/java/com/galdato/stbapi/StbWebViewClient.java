package com.galdato.stbapi;

import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdato.shell.FSFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

public class StbWebViewClient extends WebViewClient
{
	private static final String TAG = "DuneStbWebViewClient";

	private Stb stb;

	public StbWebViewClient(Stb stb)
	{
		this.stb = stb;
	}

	/**
	 * Returns a response built here for mapped local files and the listed portal URLs. Returning
	 * null, which happens when a download cannot be opened, leaves the WebView to load the URL
	 * itself.
	 */
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url)
	{
		String prefix = "file://";
		WebResourceResponse response = null;
		String path = null;

		if (url.startsWith(prefix))
		{
			String tmp = url.substring(prefix.length());
			String realPath = new FSFile(tmp).getPath();
			if (!tmp.equals(realPath))
			{
				try
				{
					File f = new File(realPath);
					if (f.exists())
					{
						InputStream is = new FileInputStream(realPath);
						String name = f.getName();
						// The text after the last dot picks the MIME type. For example, "logo.PNG"
						// gives "png" and so image/png. A name with no dot, or an extension
						// MimeTypeMap does not know, falls back to text/html.
						int dot = name.lastIndexOf('.');
						String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
						if (mime == null)
							mime = "text/html";
						// The open stream is handed to the WebView, which reads it as the response
						// body.
						response = new WebResourceResponse(mime, "UTF-8", is);
						return response;
					}
				}
				catch (FileNotFoundException e)
				{}
			}
		}
		if (url.equals("http://iptv.operator.example/stb/dune/reply.html"))
		{
			try
			{
				// A local copy under /config wins over the network and is served without patching.
				// If it is missing or cannot be opened, control falls through to the download
				// below.
				path = "/config/iptv.operator.example/stb/dune/reply.html";
				File f = new File(path);
				if (f.exists())
				{
					InputStream is = new FileInputStream(path);
					response = new WebResourceResponse("text/html", "UTF-8", is);
					Log.v(TAG, "using " + path + " instead of url " + url);
					return response;
				}
			}
			catch (FileNotFoundException e)
			{}
			Log.v(TAG, "patch dunestb access");
			try
			{
				URL urlStb = new URL(url);
				InputStream in = urlStb.openStream();
				// The replacement keeps the marker but puts the initializer eval in front of it,
				// so the eval runs before dunestb is reset. The try/catch inside the injected
				// script keeps a failing initializer from stopping the rest of the page.
				byte [] findBytes = "var dunestb = null;".getBytes("UTF-8");
				byte [] replaceBytes = "try { eval(dunestbapi_factory.initializer()); } catch(e) {} var dunestb = null;".getBytes("UTF-8");
				ReplacingInputStream replacingIn = new ReplacingInputStream(in, findBytes, replaceBytes);
				response = new WebResourceResponse("text/html", "UTF-8", replacingIn);
			}
			catch (IOException e) { e.printStackTrace(); }
			// If opening the URL threw, response is still null, so the WebView loads the page
			// unmodified.
			return response;
		}
		else if (url.equals("http://iptv.operator.example/stb/dune/index.html"))
		{
			try
			{
				path = "/config/iptv.operator.example/stb/dune/index.html";
				File f = new File(path);
				if (f.exists())
				{
					InputStream is = new FileInputStream(path);
					response = new WebResourceResponse("text/html", "UTF-8", is);
					Log.v(TAG, "using " + path + " instead of url " + url);
					return response;
				}
			}
			catch (FileNotFoundException e)
			{}
			Log.v(TAG, "patch dunestb access");
			try
			{
				URL urlStb = new URL(url);
				InputStream in = urlStb.openStream();
				// Here the eval is appended after "dunestb = null;" rather than placed before it,
				// as in reply.html.
				byte [] findBytes = "dunestb = null;".getBytes("UTF-8");
				byte [] replaceBytes = "dunestb = null;try { eval(dunestbapi_factory.initializer());} catch (e) {}".getBytes("UTF-8");
				ReplacingInputStream replacingIn = new ReplacingInputStream(in, findBytes, replaceBytes);
				response = new WebResourceResponse("text/html", "UTF-8", replacingIn);
			}
			catch (IOException e) { e.printStackTrace(); }
			return response;

		}
		else if (url.equals("http://iptv.operator.example/stb/dune/multiboot/index.js"))
		{
			try
			{
				path =  "/config/iptv.operator.example/stb/dune/multiboot/index.js";
				File f = new File(path);
				if (f.exists())
				{
					InputStream is = new FileInputStream(path);
					response = new WebResourceResponse("text/html", "UTF-8", is);
					Log.v(TAG, "using " + path + " instead of url " + url);
					return response;
				}
			}
			catch (FileNotFoundException e)
			{}
			Log.v(TAG, "patch dunestb access");
			try
			{
				URL urlStb = new URL(url);
				InputStream in = urlStb.openStream();
				byte [] findBytes = "// dune".getBytes("UTF-8");
				byte [] replaceBytes = "try { eval(dunestbapi_factory.initializer());} catch (e) {} // dune".getBytes("UTF-8");
				ReplacingInputStream replacingIn = new ReplacingInputStream(in, findBytes, replaceBytes);
				response = new WebResourceResponse("text/html", "UTF-8", replacingIn);
			}
			catch (IOException e) { e.printStackTrace(); }
			return response;

		}
		else if (url.contains ("http://iptv.operator.example/portal-ng/index.ftl"))
		{
			try
			{
				path = "/config/iptv.operator.example/portal-ng/index.ftl";
				File f = new File(path);
				if (f.exists())
				{
					InputStream is = new FileInputStream(path);
					response = new WebResourceResponse("text/html", "UTF-8", is);
					Log.v(TAG, "using " + path + " instead of url " + url);
					return response;
				}
			}
			catch (FileNotFoundException e)
			{}
			Log.v(TAG, "patch dunestb access");
			try
			{
				URL urlStb = new URL(url);
				InputStream in = urlStb.openStream();
				byte [] findBytes = "// dune".getBytes("UTF-8");
				byte [] replaceBytes = "try { eval(dunestbapi_factory.initializer());} catch (e) {} // dune".getBytes("UTF-8");
				ReplacingInputStream replacingIn = new ReplacingInputStream(in, findBytes, replaceBytes);
				response = new WebResourceResponse("text/html", "UTF-8", replacingIn);
			}
			catch (IOException e) { e.printStackTrace(); }
			return response;

		}
		else if (url.equals("http://iptv.operator.example/portal-ng/jsopt/fw/platform/dune/hal.js"))
		{
			try
			{
				path = "/config/iptv.operator.example/portal-ng/jsopt/fw/platform/dune/hal.js";
				File f = new File(path);
				if (f.exists())
				{
					InputStream is = new FileInputStream(path);
					response = new WebResourceResponse("text/html", "UTF-8", is);
					Log.v(TAG, "using " + path + " instead of url " + url);
					return response;
				}
			}
			catch (FileNotFoundException e)
			{}
			Log.v(TAG, "patch dunestb access");
			try
			{
				URL urlStb = new URL(url);
				InputStream in = urlStb.openStream();
				// The marker is the opening of createStbPlugin, so the guarded eval becomes the
				// first statement of that function, ahead of its own try block.
				byte [] findBytes = "function createStbPlugin(){try{var".getBytes("UTF-8");
				byte [] replaceBytes = "function createStbPlugin(){try { eval(dunestbapi_factory.initializer());} catch (e) {} try{var".getBytes("UTF-8");
				ReplacingInputStream replacingIn = new ReplacingInputStream(in, findBytes, replaceBytes);
				response = new WebResourceResponse("text/html", "UTF-8", replacingIn);
			}
			catch (IOException e) { e.printStackTrace(); }
			return response;

		}
		else if (url.contains("http://iptv.operator.example/portal/dune/1280x720.js"))
		{
			try
			{
				path = "/config/iptv.operator.example/portal/dune/1280x720.js";
				File f = new File(path);
				if (f.exists())
				{
					InputStream is = new FileInputStream(path);
					response = new WebResourceResponse("text/html", "UTF-8", is);
					Log.v(TAG, "using " + path + " instead of url " + url);
					return response;
				}
			}
			catch (FileNotFoundException e)
			{}
			Log.v(TAG, "patch dunestb access");
			try
			{
				URL urlStb = new URL(url);
				InputStream in = urlStb.openStream();
				// The marker is the whole plugin-creation body. The replacement is identical
				// except that the guarded eval is the first statement inside its outer try.
				byte [] findBytes = "try{var t=document.getElementsByTagName('body')[0],e=document.createElement('div');return e.innerHTML=\"<object type=\\\"application/x-dune-stb-api\\\" style=\\\"position: absolute; visibility: hidden; width: 0px; height: 0px;\\\"></object>\",t.appendChild(e),e.getElementsByTagName('object')[0]}catch(i){return Logger.enabled&&Logger.log(Logger.TYPES.EXCEPTION,i.toString()),window.alert('Exception: name '+i.name+', message '+i.message),null}".getBytes("UTF-8");
				byte [] replaceBytes = "try{try{eval(dunestbapi_factory.initializer());}catch(e){} var t=document.getElementsByTagName('body')[0],e=document.createElement('div');return e.innerHTML=\"<object type=\\\"application/x-dune-stb-api\\\" style=\\\"position: absolute; visibility: hidden; width: 0px; height: 0px;\\\"></object>\",t.appendChild(e),e.getElementsByTagName('object')[0]}catch(i){return Logger.enabled&&Logger.log(Logger.TYPES.EXCEPTION,i.toString()),window.alert('Exception: name '+i.name+', message '+i.message),null}".getBytes("UTF-8");
				ReplacingInputStream replacingIn = new ReplacingInputStream(in, findBytes, replaceBytes);
				response = new WebResourceResponse("text/html", "UTF-8", replacingIn);
		 	}
		 	catch (IOException e) { e.printStackTrace(); }
		 	return response;
		}

		// URLs outside the listed set get the default handling.
		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		String prefix = "file://";
		if (url.startsWith(prefix))
		{
			String tmp = url.substring(prefix.length());
			String realPath = new FSFile(tmp).getPath();
			if (!tmp.equals(realPath))
			{
				Log.i(TAG, "shouldOverrideUrlLoading url = " + prefix + realPath);
				view.loadUrl(prefix + realPath);
				return true;
			}
		}
		return false;
	}
}
