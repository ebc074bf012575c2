/*
 * Parses tab-separated script text, one field per CRLF-terminated line, into a list of entries.
 * Consecutive lines sharing the first-column tag feed one entry through ParseField. VERSION and
 * TYPE are static, so every parse overwrites them for all instances.
 */
package com.altavia.bike.video;

import java.util.ArrayList;
import java.util.List;

public class ScriptLineInfo {
    /**
     * Static: the last TYPE or VERSION line parsed anywhere wins.
     */
    public static String TYPE;
    public static int VERSION;
    /**
     * Boxed fields stay null when their line is absent, while speed and sec default to 0.
     */
    public Integer ltspd;
    public Integer minEl;
    public Integer maxEl;
    public String chart;
    public Integer chartTime;
    public String notice;
    public int speed;
    public int sec;
    public Section section;
    public static final String TYPE_MANUAL = "MANUAL";
    public static final String TYPE_TEACH  = "TEACH";
    public static final String TYPE_NORMAL = "NORMAL";
    public static final String TYPE_AD     = "AD";
    public ScriptLineInfo(String [] splits){
        ParseField(splits);
    }
    /**
     * Column 0 is the group tag, column 1 the field name, and later columns its values. Unknown
     * names are ignored, and non-numeric values throw NumberFormatException. A field without its
     * value columns is skipped.
     */
    public void ParseField(String [] splits){
        // splits[1] exists because ParseScriptFile skips lines with fewer than two columns.
        switch(splits[1]){
            case "VERSION":if(splits.length>=3)VERSION=Integer.parseInt(splits[2].trim());break;
            case "TYPE":if(splits.length>=3)TYPE=splits[2].trim();break;
            case "SPEED":if(splits.length>=3)speed=Integer.parseInt(splits[2].trim());break;
            case "SECTION":
                // Eight columns are needed: tag, field name, then the section name and five
                // numbers.
                if(splits.length>=8){
                    section=new Section();
                    // The section name is stored untrimmed, unlike the numeric columns.
                    section.name=splits[2];
                    section.duration=Integer.parseInt(splits[3].trim());
                    section.speedLimit=Integer.parseInt(splits[4].trim());
                    section.minEl=Integer.parseInt(splits[5].trim());
                    section.maxEl=Integer.parseInt(splits[6].trim());
                    section.rank=Integer.parseInt(splits[7].trim());
                }
            break;
            case "LTSPD":if(splits.length>=3)ltspd=Integer.parseInt(splits[2].trim());break;
            case "NOWEL":
                if(splits.length>=4){
                    minEl=Integer.parseInt(splits[2].trim());
                    maxEl=Integer.parseInt(splits[3].trim());
                }
            break;
            case "CHART":
                if(splits.length>=3) {
                    chart = splits[2];
                    // Example: a 12-character chart gives 3 + (int)(7*0.5) = 6; a 25-character one
                    // gives 3 + 10 = 13, capped to 10.
                    chartTime = 3;
                    // longer chart text stays on screen longer, capped at 10
                    if (chart.length() > 5){
                        chartTime += (int) ((chart.length() - 5) * 0.5f);
                        if(chartTime > 10)
                            chartTime = 10;
                    }
                }
            break;
            case "NOTICE":
            // NOTICE falls through, so both NOTICE and THANK lines set notice.
            case "THANK":if(splits.length>=3)notice = splits[2]; break;
        }
    }

    public static List<ScriptLineInfo> ParseScriptFile(String text){
        List<ScriptLineInfo> list= new ArrayList <ScriptLineInfo>();
        // Only CRLF separates lines; LF-only text is treated as a single line.
        String[] lines = text.split("\r\n");
        String tag="";
        ScriptLineInfo line_info=null;
        // consecutive lines with the same leading tag are merged into one entry
        for(int i=0;i<lines.length;++i){
            String[] splits=lines[i].split("\t");
            // A blank line, or one without a field name, holds nothing to parse.
            if(splits.length<2)
                continue;
            // Only the previous line's tag is compared, so tags A, A, B, A produce three entries,
            // not two.
            if(line_info!=null && tag.equals(splits[0])){
                line_info.ParseField(splits);
            }else{
                tag=splits[0];
                // The constructor parses the tag's first line; later lines with the same tag add
                // to it.
                line_info=new ScriptLineInfo(splits);
                list.add(line_info);
            }
        }
        return list;
    }

    /**
     * Holds one SECTION line's name, duration, speed limit, elevation range and rank.
     */
    static public class Section{
        public String name;
        public int duration;
        public int speedLimit;
        public int minEl;
        public int maxEl;
        public int rank;
    }
}
