/*
 * Builds a MediaPlayer subclass instance and chooses which player kind to build.
 * Factory.newInstance maps a type code to a concrete player; TYPE_Auto resolves to the Spo type.
 * Factory.sniff computes a type code from, in turn, a properties file, a model name, the API
 * level, the decode mode and the URL scheme. The config reader and the model lookup both write the
 * static fields playerType and modelType, which sniff then reads, so their values persist between
 * calls.
 */
package com.letv.spo.mediaplayerex;

import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Properties;

public class MediaPlayerEx extends MediaPlayer {

    @Override
    public void addTimedTextSource(String path, String mimeType) {
        // Always throws, so timed text cannot be attached through this class.
        throw new UnsupportedOperationException();

    }

    private static final String TAG = "MediaPlayerEx";
    public static final class Factory {
        public static final int TYPE_Auto = 0;
        public static final int TYPE_Android = 1;
        public static final int TYPE_Spo = 2;
        public static final int TYPE_Exff = 3;

        private static final  String TYPE_MODEL_928 = "X3-55";
        private static final  String TYPE_MODEL_918 = "S50";
        private static final  String TYPE_MODEL_938 = "X4-50";
        private static final  String TYPE_MODEL_MAX = "X900+";
        private static final  String TYPE_MODEL_MAX_PLUS = "X900";
        private static final  String TYPE_MODEL_LE1S = "X500";
        /**
         * Zero means no choice yet; the config reader and the model lookup write it, and it keeps
         * its value between sniff calls.
         */
        private static int playerType = 0;
        /**
         * Set only from the "model" key of the config file, and only if the "player" key parsed
         * first.
         */
        private static String modelType;

        private Factory() {
        }

        public static MediaPlayerEx newInstance(int playerType) {

            if (playerType == TYPE_Auto) {
                // This assigns the parameter, which shadows the static field, so the shared
                // playerType is untouched.
                playerType = decideWhichPlayer();
            }

            switch (playerType) {
                case TYPE_Android:
                    return new AndroidMediaPlayerWrapper();
                case TYPE_Spo:
                    return new SpoPlayer();
                case TYPE_Exff:
                // TYPE_Exff and any unrecognised code, for example 7, both yield the Android
                // wrapper.
                default:
                    return new AndroidMediaPlayerWrapper();
            }


        }

        // Picks a player type: config file first, then configured/actual model, then API level, decode mode and URL scheme.
        public static int sniff(String url, boolean softDecode) {
            // If the file is missing or a directory, playerType keeps whatever an earlier call
            // left in it.
            getPlayerTypeFromConfig("/sdcard/Letv/player.cfg");
            if (playerType != 0) {
                return playerType;
            }
            if (modelType != null) {
                getPlayerFromModel(modelType);
                if (playerType != 0) {
                    return playerType;
                }
            }

            // SDK is the API level as a string, so it is parsed before the comparison; for example
            // "22" takes the early return.
            int deviceAPI = Integer.valueOf(android.os.Build.VERSION.SDK);
            if (deviceAPI < 23) {
                Log.d(TAG, "sniff android level " + android.os.Build.VERSION.SDK);
                return TYPE_Android;
            }

            getPlayerFromModel(Build.MODEL);
            if (playerType != 0) {
                return playerType;
            }

            if (softDecode) {
                return TYPE_Exff;
            }

            if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
                return TYPE_Spo;
            } else if (url.indexOf("rtmp://") == 0) {
                return TYPE_Exff;
            } else {
                return TYPE_Android;
            }
        }

        private static void getPlayerTypeFromConfig(String sConfigFileName) {

            File config_file = new File(sConfigFileName);

            if (!config_file.exists() || config_file.isDirectory()) {
                return;
            }
            Properties prop = new Properties();
            Log.d(TAG, "use config:" + sConfigFileName + " to select player");
            try (FileInputStream in = new FileInputStream(config_file)) {
                //读取配置文件
                prop.load(in);
                String sType = prop.getProperty("player");
                // A missing "player" key makes parseInt fail; the generic catch logs it, and
                // modelType is then not read.
                playerType = Integer.parseInt(sType);
                modelType = prop.getProperty("model");
            } catch (FileNotFoundException ex) {
                Log.d(TAG, "file not found: " + ex.getMessage());
            } catch (Exception ex) {
                Log.d(TAG, "fail to read file: " + ex.getMessage());
            }


        }

        private static void getPlayerFromModel(String model) {
            // This return comes before the switch, which would throw on a null string.
            if (model == null) {
                return;
            }
            switch (model) {
                case TYPE_MODEL_928:
                    playerType = TYPE_Android;
                    break;
                case TYPE_MODEL_918:
                    playerType = TYPE_Android;
                    break;
                case TYPE_MODEL_938:
                    playerType = TYPE_Spo;
                    break;
                case TYPE_MODEL_MAX:
                    playerType = TYPE_Android;
                    break;
                case TYPE_MODEL_MAX_PLUS:
                    playerType = TYPE_Spo;
                    break;
                case TYPE_MODEL_LE1S:
                    playerType = TYPE_Android;
                    break;
                default:
                    // Resetting to zero makes the caller's nonzero check fall through to the next
                    // rule.
                    playerType = 0;
                    Log.d(TAG, "invalid model type!");
                    break;
            }
        }

        /**
         * Same as the two-argument form with hardware decoding assumed.
         */
        public static int sniff(String url) {
            return sniff(url, false);
        }

        private static int decideWhichPlayer() {
            // Auto mode always resolves to the Spo player.
            return TYPE_Spo;
        }
    }


    public void letvCdeUtilStart() {
        // This only logs a warning.
        Log.w(TAG, "letvCdeUtilStart method unimplemented");
    }
}
