package com.galdato.shell;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Builds an Intent from the native UI core's arguments, written as for "am start":
 * -a ACTION, -d DATA_URI, -t MIME_TYPE, -c CATEGORY, -n PACKAGE/CLASS, -p PACKAGE, -f FLAGS,
 * -e|--es KEY STRING, --ez KEY BOOLEAN, --ei KEY INT, --el KEY LONG, and a trailing URI as the data.
 * For example {"-a", "android.intent.action.VIEW", "-d", "http://h/a.mp4", "-t", "video/*"}.
 */
public class IntentBuilder
{
    private static final String TAG = "IntentBuilder";

    private final String[] args;

    public IntentBuilder(String[] args)
    {
        this.args = args;
    }

    /**
     * Returns null when an option is unknown, lacks its value, or a value cannot be parsed.
     */
    public Intent makeIntent()
    {
        Intent intent = new Intent();
        Uri data = null;
        String type = null;

        try
        {
            for(int i = 0; i < args.length; i++)
            {
                String opt = args[i];

                switch(opt)
                {
                case "-a":
                    intent.setAction(args[++i]);
                    break;
                case "-d":
                    data = Uri.parse(args[++i]);
                    break;
                case "-t":
                    type = args[++i];
                    break;
                case "-c":
                    intent.addCategory(args[++i]);
                    break;
                case "-n":
                    {
                        ComponentName cn = ComponentName.unflattenFromString(args[++i]);

                        if(cn == null)
                            return fail("bad component: " + args[i]);

                        intent.setComponent(cn);
                        break;
                    }
                case "-p":
                    intent.setPackage(args[++i]);
                    break;
                case "-f":
                    intent.setFlags(Integer.decode(args[++i]));
                    break;
                case "-e":
                case "--es":
                    intent.putExtra(args[++i], args[++i]);
                    break;
                case "--ez":
                    intent.putExtra(args[++i], Boolean.parseBoolean(args[++i]));
                    break;
                case "--ei":
                    intent.putExtra(args[++i], Integer.parseInt(args[++i]));
                    break;
                case "--el":
                    intent.putExtra(args[++i], Long.parseLong(args[++i]));
                    break;
                default:
                    if(opt.startsWith("-") || i != args.length - 1 || data != null)
                        return fail("unexpected argument: " + opt);

                    data = Uri.parse(opt);
                }
            }
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            return fail("missing value for the last option");
        }
        catch(NumberFormatException e)
        {
            return fail("bad number: " + e.getMessage());
        }

        // setData and setType each clear the other, so both go through setDataAndType.
        if(data != null || type != null)
            intent.setDataAndType(data, type);

        return intent;
    }

    private static Intent fail(String reason)
    {
        Log.w(TAG, "makeIntent: " + reason);
        return null;
    }
}
