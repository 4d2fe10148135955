package com.galdato.shell.accessibility;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;

/**
 * Helpers of the accessibility components: reading and dumping the node trees of other apps'
 * windows, and matching them against the expected shape of a screen.
 */
public class Utils {
    /**
     * Expected shape of a node: its class, optionally its view id, and children that must appear
     * among the node's children in the given order (other children may stand between them).
     */
    public static class NodePattern {
        private final String className;
        private final String viewIdResourceName;
        private final ArrayList<NodePattern> children = new ArrayList<>();

        public NodePattern(String className) {
            this(className, null);
        }

        public NodePattern(String className, String viewIdResourceName) {
            this.className = className;
            this.viewIdResourceName = viewIdResourceName;
        }

        /** Returns the added child, so its own children can be added to it. */
        public NodePattern addChild(NodePattern child) {
            children.add(child);
            return child;
        }

        public boolean match(AccessibilityNodeInfo node) {
            if (node == null)
                return false;
            if (className != null && !className.equals(String.valueOf(node.getClassName())))
                return false;
            if (viewIdResourceName != null && !viewIdResourceName.equals(node.getViewIdResourceName()))
                return false;
            int next = 0;
            for (NodePattern child : children) {
                boolean found = false;
                while (next < node.getChildCount()) {
                    AccessibilityNodeInfo n = node.getChild(next++);
                    if (child.match(n)) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    return false;
            }
            return true;
        }
    }

    public static void dumpEvent(String tag, AccessibilityEvent event) {
        Log.i(tag, "event: " + event);
    }

    public static void dumpNode(String tag, String prefix, AccessibilityNodeInfo node) {
        dumpNode(tag, prefix, node, -1);
    }

    /** Logs the node and its subtree, maxDepth levels deep (-1: all). */
    public static void dumpNode(String tag, String prefix, AccessibilityNodeInfo node, int maxDepth) {
        dumpNode(tag, prefix, node, maxDepth, 0);
    }

    private static void dumpNode(String tag, String prefix, AccessibilityNodeInfo node, int maxDepth, int depth) {
        if (node == null)
            return;
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < depth; i++)
            indent.append("  ");
        Log.i(tag, String.format("%s%s%s id=%s text='%s' %s%s%s%s", prefix, indent, node.getClassName(),
                node.getViewIdResourceName(), node.getText(),
                node.isClickable() ? "clickable " : "",
                node.isFocused() ? "focused " : "",
                node.isChecked() ? "checked " : "",
                node.isSelected() ? "selected" : ""));
        if (maxDepth >= 0 && depth >= maxDepth)
            return;
        for (int i = 0; i < node.getChildCount(); i++)
            dumpNode(tag, prefix, node.getChild(i), maxDepth, depth + 1);
    }

    public static boolean hasActivity(Context context, String packageName, String className) {
        try {
            context.getPackageManager().getActivityInfo(new ComponentName(packageName, className), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The node itself when clickable; else, with deep, its first clickable descendant; else null. */
    public static AccessibilityNodeInfo getNodeClickable(AccessibilityNodeInfo node, boolean deep) {
        if (node == null)
            return null;
        if (node.isClickable())
            return node;
        if (!deep)
            return null;
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo c = getNodeClickable(node.getChild(i), true);
            if (c != null)
                return c;
        }
        return null;
    }

    public static String getNodeTitle(AccessibilityNodeInfo node) {
        return getNodeTextById(node, "android:id/title");
    }

    public static String getNodeSummary(AccessibilityNodeInfo node) {
        return getNodeTextById(node, "android:id/summary");
    }

    public static AccessibilityNodeInfo getNodeRadioButton(AccessibilityNodeInfo node) {
        return findNode(node, "android.widget.RadioButton", null);
    }

    private static String getNodeTextById(AccessibilityNodeInfo node, String viewId) {
        AccessibilityNodeInfo n = findNode(node, null, viewId);
        if (n == null || n.getText() == null)
            return null;
        return n.getText().toString();
    }

    /** First node of the subtree (the node included) with this class and/or view id. */
    static AccessibilityNodeInfo findNode(AccessibilityNodeInfo node, String className, String viewId) {
        if (node == null)
            return null;
        if ((className == null || className.equals(String.valueOf(node.getClassName())))
                && (viewId == null || viewId.equals(node.getViewIdResourceName())))
            return node;
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo n = findNode(node.getChild(i), className, viewId);
            if (n != null)
                return n;
        }
        return null;
    }
}
