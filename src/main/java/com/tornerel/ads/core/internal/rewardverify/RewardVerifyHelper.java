package com.tornerel.ads.core.internal.rewardverify;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tornerel.ads.core.api.TorneRelAds;
import com.tornerel.ads.core.api.model.Network;
import com.tornerel.ads.core.api.model.SecondaryLineItem;
import com.tornerel.ads.core.api.tracker.contentinfo.AdContentInfo;
import com.tornerel.ads.core.api.utils.LogUtil;
import com.tornerel.ads.core.internal.adconfig.ConfigRequest;
import com.tornerel.ads.core.internal.adconfig.http.HttpRequest;
import com.tornerel.ads.core.internal.adconfig.model.Global;
import com.tornerel.ads.core.internal.adconfig.model.LineItem;
import com.tornerel.ads.core.internal.adcore.SdkCore;
import com.tornerel.ads.core.internal.utils.CryptoUtil;
import com.tornerel.ads.core.internal.utils.GzipUtil;
import com.tornerel.ads.core.internal.utils.KeyUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RewardVerifyHelper {

    public static void requestVerifyToken(Context context,
                                          LineItem adLineItem,
                                          SecondaryLineItem secondaryLineItem,
                                          final String requestId,
                                          AdContentInfo.InteractionType interactionType,
                                          @NonNull final TokenCallback callback) {
        try {
            final JSONObject body = new JSONObject();
            if (adLineItem != null) {
                body.put("nw", adLineItem.getNetwork().getNetworkId());
                body.put("li", adLineItem.getLineItemId());
                body.put("nwad", adLineItem.getNetworkAdUnitId());
            }
            if (secondaryLineItem != null) {
                body.put("mobrain_ecpm", secondaryLineItem.geteCPM());
                Network network = secondaryLineItem.getNetwork();
                if (network != null) {
                    body.put("mobrain_nw", network.getNetworkId());
                }
                body.put("mobrain_nwad", secondaryLineItem.getAdUnitId());
            }
            body.put("it", interactionType != null
                    ? interactionType.getId()
                    : AdContentInfo.InteractionType.UNKNOWN.getId());
            body.put("ref", FileProvider.getRef());
            ConfigRequest.addCommonParams(context, body);

            log("body: " + body);

            final Map<String, String> headers = new HashMap<>();
            headers.put("Accept-Encoding", "gzip");
            headers.put("x-ssp-ce", "aesgzip");

            final byte[] encodeBody = CryptoUtil.encrypt(GzipUtil.compress(body.toString(), "UTF-8"),
                    KeyUtil.getKey(context),
                    KeyUtil.getIv(context));

            ((SdkCore) TorneRelAds.getDefault()).getGlobal(new SdkCore.GetGlobalListener() {
                @Override
                public void onGlobal(Object o) {
                    Global global = (Global) o;
                    final String url = global.getBaseUrl().concat("v3/ska/source");

                    log("url: " + url);

                    HttpRequest.post(url, headers, encodeBody, 15, new HttpRequest.Callback() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                log("onSuccess: " + result);
                                if (!TextUtils.isEmpty(result)) {
                                    JSONObject resultJson = new JSONObject(result);
                                    int code = resultJson.optInt("code");
                                    if (code == 200) {
                                        String content = resultJson.optString("data");
                                        String decodedData =  CryptoUtil.decrypt(content,
                                                TorneRelAds.getDefault().getAppId());
                                        if (!TextUtils.isEmpty(decodedData)) {
                                            JSONObject tokenJson = new JSONObject(decodedData);
                                            String token = tokenJson.optString("token");
                                            callback.onToken(requestId, token);
                                            return;
                                        } else {
                                            LogUtil.d("RewardVerifyHelper", "onSuccess decodedData is empty");
                                        }
                                    } else {
                                        LogUtil.d("RewardVerifyHelper", "onSuccess code is: " + code);
                                    }
                                } else {
                                    LogUtil.d("RewardVerifyHelper", "onSuccess but result is empty");
                                }
                            } catch (Exception | Error e) {
                                e.printStackTrace();
                            }
                            sendEmptyToken();
                        }

                        @Override
                        public void onFail(int errorCode) {
                            LogUtil.e("RewardVerifyHelper", "onFail: " + errorCode);
                            sendEmptyToken();
                        }

                        private void sendEmptyToken() {
                            callback.onToken(requestId, "");
                        }
                    });
                }
            });
        } catch (Exception | Error e) {
            e.printStackTrace();
            callback.onToken(requestId, "");
        }
    }

    // Debug logging is disabled.
    private static void log(String msg) {
    }

    public interface TokenCallback {
        void onToken(String requestId, String token);
    }
}
