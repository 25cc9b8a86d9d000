/*
 * Wraps either a local image path or a web URL in a media message and builds a chat-scene send
 * request around it through one shared builder.
 */
package com.zenmeno.macautravelapp.wxapi;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

/**
 * Builds WeChat share requests to a chat (WXSceneSession).
 */
public class WxHelper {
    public static SendMessageToWX.Req getImgMessageReq(String path) {
        WXImageObject imageObject = new WXImageObject();
        imageObject.setImagePath(path);
        return buildReq("img", new WXMediaMessage(imageObject));
    }

    public static SendMessageToWX.Req getWebMessageReq(String url) {
        return buildReq("webpage", new WXMediaMessage(new WXWebpageObject(url)));
    }

    private static SendMessageToWX.Req buildReq(String type, WXMediaMessage message) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is the type prefix followed by the current millisecond count, so two
        // requests of one type built in the same millisecond share an id.
        req.transaction = type + System.currentTimeMillis();
        req.message = message;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        return req;
    }
}
