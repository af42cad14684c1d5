package com.minolio.xreflector;

import java.util.ArrayList;
import java.util.List;

/**
 * Property path as read by ReflectionTools.getValue and getBoundAccessor, with steps separated by
 * slashes, e.g. "addresses[0]/city" or "scores['math']".
 */
public class Path
{
    List<PathItem> items = new ArrayList();

    /**
     * One item per step. A step "name[index]" keeps the text inside the brackets as index, with
     * its surrounding quotes removed; a step without brackets has a null index.
     */
    public static Path parse(String path)
    {
        Path result = new Path();
        for (String step : path.split("/"))
        {
            PathItem pi = new PathItem();
            int open = step.indexOf('[');
            if (open < 0)
            {
                pi.name = step;
            }
            else
            {
                int close = step.lastIndexOf(']');
                pi.name = step.substring(0, open);
                pi.index = step.substring(open + 1, close > open ? close : step.length());
                if (pi.index.length() > 1 && (pi.index.charAt(0) == '\'' || pi.index.charAt(0) == '"')
                    && pi.index.charAt(pi.index.length() - 1) == pi.index.charAt(0))
                {
                    pi.index = pi.index.substring(1, pi.index.length() - 1);
                }
            }
            result.items.add(pi);
        }

        return result;
    }

    public Iterable<PathItem> iterable()
    {
        return items;
    }

    public static class PathItem
    {
        public String name;

        public String index;
    }
}
