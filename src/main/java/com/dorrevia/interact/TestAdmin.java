/*
 * Builds and scores an employee evaluation questionnaire, for a self review or a leader review,
 * passing data between steps through request attributes. generateHtml reads questions from a JSON
 * array attribute, five option labels from a ResultSet and any saved answers. It writes an HTML
 * form string into "formScript", with radio groups rd<i> and hidden fields hd<i>, totalRate,
 * totalEmpty and subjectLengh. getResult reads those same fields back on submission, computes a
 * weighted score and a rank from 1 to 5, and stores the comma-separated answers in "result".
 * initDate supplies a default date range, and checkDefined rejects creating a duplicate
 * evaluation.
 */
package com.dorrevia.interact;

import com.dorrevia.utils.DateUtil;
import com.dorrevia.utils.JsonUtil;
import com.dorrevia.utils.StringUtil;

import java.sql.ResultSet;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestAdmin {
    //---------------------------------------------------------------------------
    public void initDate(HttpServletRequest request,HttpServletResponse response) throws Exception{
        Date d = new Date();
        request.setAttribute("initEnd",DateUtil.formatStdDate(d));
        // The start is three months back plus one day, so the range covers three months ending
        // today inclusive; for example, an end on the 15th gives a start on the 16th three months
        // earlier.
        request.setAttribute("initStart",DateUtil.formatStdDate(
            DateUtil.incDay(DateUtil.incMonth(d,-3),1)));
    }
    //---------------------------------------------------------------------------
    public void checkDefined(HttpServletRequest request,HttpServletResponse response) throws Exception{
        String creator = (String)request.getAttribute("checkDuplicate.WB_CREATOR");
        String self = (String)request.getAttribute("sys.code");
        // A non-empty creator means a matching record already exists; the message differs
        // depending on whether the current user created it.
        if(!StringUtil.isEmpty(creator)){
            if(StringUtil.isEqual(creator,self))
                throw new Exception("被考核人员已经存在。");
            else
                throw new Exception(request.getParameter("REAL_NAME") +
                    "的考核内容已经由员工编号为 \"" + creator + "\" 的人员建立，请确认被考核人员是否归自己考核。");
        }
    }
    //---------------------------------------------------------------------------
    public void getSelfResult(HttpServletRequest request,HttpServletResponse response) throws Exception{
        getResult(request,true);
    }
    //---------------------------------------------------------------------------
    public void getLeaderResult(HttpServletRequest request,HttpServletResponse response) throws Exception{
        getResult(request,false);
    }
    //---------------------------------------------------------------------------
    private void getResult(HttpServletRequest request,boolean isSelf) throws Exception{
        //结果字段格式：选择项(数字),...,选择项(数字)
        StringBuilder buf = new StringBuilder();
        int i = 0;
        // The question count comes from the hidden subjectLengh field written by generateHtml;
        // parseInt throws if it is absent or not numeric.
        int j = Integer.parseInt(request.getParameter("subjectLengh"));
        // totalRate is the sum of the explicit question weights, and totalEmpty counts the
        // questions with no weight; both come from generateHtml's hidden fields.
        float rate = Float.parseFloat(request.getParameter("totalRate"));
        float ct = Float.parseFloat(request.getParameter("totalEmpty"));
        float v,score = 0;
        String s,t,x;
        //------------------------------------------------------
        if(StringUtil.getStringBool(request.getParameter("submitMode"))){
            // When submitMode reads as true, a rank column assignment fragment is exposed as
            // "updateRank"; otherwise it is empty, so the rank column is left out.
            if(isSelf)
                request.setAttribute("updateRank",",WB_SELFRANK={?integer.rank?}");
            else
                request.setAttribute("updateRank",",WB_LEADERRANK={?integer.rank?}");
        }
        else
            request.setAttribute("updateRank","");
        //------------------------------------------------------
        if(ct > 0)
            v = (100 - rate)/ct;
        else
            v = 100;
        //------------------------------------------------------
        for(i = 0;i < j;i++){
            x = Integer.toString(i);
            s = request.getParameter("rd" + x);
            // An unanswered question contributes 0 to the score and is still recorded as "0" to
            // keep answer positions aligned with question indexes.
            if(s == null)
                s = "0";
            t = request.getParameter("hd" + x);
            if(StringUtil.isEmpty(t))
                rate = v;
            else
                rate = Float.parseFloat(t);
            // Answers run from 5 down to 1 and are divided by 5, so a full answer earns the whole
            // weight; for example, weight 20 with answer 4 adds 16.
            score += rate*Float.parseFloat(s)/5;
            if(i > 0)
                buf.append(",");
            buf.append(s);
        }//end for
        //------------------------------------------------------
        if(score > 90)
            rate = 5;
        else if(score > 70)
            rate = 4;
        else if(score > 50)
            rate = 3;
        else if(score > 30)
            rate = 2;
        else
            rate = 1;
        // rate is reused here to hold the rank.
        request.setAttribute("rank",Integer.toString((int)rate));
        request.setAttribute("result",buf.toString());
    }
    //---------------------------------------------------------------------------
    public void createSelfTest(HttpServletRequest request,HttpServletResponse response) throws Exception{
        generateHtml(request,true);
    }
    //---------------------------------------------------------------------------
    public void createLeaderTest(HttpServletRequest request,HttpServletResponse response) throws Exception{
        generateHtml(request,false);
    }
    //---------------------------------------------------------------------------
    private void generateHtml(HttpServletRequest request,boolean isSelf) throws Exception{
        // The content is a JSON array of question objects, each read below for TS_TITLE and
        // TS_RATE.
        String content = (String)request.getAttribute("query.WB_CONTENT");
        String[] rl;
        String name;
        if(isSelf)
            name = (String)request.getAttribute("sys.realname");
        else
            name = (String)request.getAttribute("getName.REAL_NAME");
        //------------------------------------------------------
        if(isSelf && JsonUtil.isEmpty(content)){
            request.setAttribute("formScript","<p class='font_bigbold'>" +
                StringUtil.toHTML(name) +
                "您好：考核人员还未给您制定考核内容。</p>");
            return;
        }
        //------------------------------------------------------
        String result = (String)request.getAttribute("query.WB_SELFRESULT");
        // A leader review cannot start until the self result exists.
        if(!isSelf && StringUtil.isEmpty(result)){
            request.setAttribute("formScript","<p class='font_bigbold'>" +
                StringUtil.toHTML(name) +
                "的考核自评还未完成，请先等待完成员工自评。</p>");
            return;
        }
        //------------------------------------------------------
        String[] list = new String[5];
        //------------------------------------------------------
        if(!isSelf){
            // The leader form is prefilled with the leader's own saved answers if any; otherwise
            // it is prefilled with the self answers.
            String leaderRs = (String)request.getAttribute("query.WB_LEADERRESULT");
            if(!StringUtil.isEmpty(leaderRs))
                result = leaderRs;
        }
        //------------------------------------------------------
        JSONArray array = new JSONArray(content);
        ResultSet rs = (ResultSet)request.getAttribute("options");
        JSONObject obj;
        StringBuilder buf = new StringBuilder();
        int i,j,rll = 0,checkIndex,e = 0;
        float k = 0;
        String rt;
        j = array.length();
        //------------------------------------------------------
        i = 0;
        // Five rows are expected, one label per option, ordered from the highest value to the
        // lowest, because getOptionHtml pairs list[i] with value 5-i.
        while(rs.next())
            list[i++] = rs.getString(1);
        if(StringUtil.isEmpty(result))
            rl = null;
        else{
            // The answers are split by question index, matching the order in which getResult
            // appends them.
            rl = result.split(",");
            rll = rl.length;
        }
        //------------------------------------------------------
        if(isSelf)
            buf.append("<p align='center' style='width:647' class='font_bigbold noscreen'>员工考核自评 - " + StringUtil.toHTML(name) +
                "</p>");
        else
            buf.append("<p align='center' style='width:647' class='font_bigbold noscreen'>员工考核 - " + StringUtil.toHTML(name) +
                "</p>");
        //------------------------------------------------------
        buf.append("<form id='testForm' method='post' action=''>");
        //------------------------------------------------------
        for(i = 0;i < j;i++){
            if(i > 0)
                buf.append("<hr size='1' noshade='noshade' style='border:1px #cccccc dotted;'>");
            obj = array.getJSONObject(i);
            buf.append("<p style='width:647'>" + Integer.toString(i + 1) +
                "、");
            buf.append(StringUtil.toHTML(obj.getString("TS_TITLE")));
            buf.append("</p>");
            //--------------------------------------------------
            if(rl != null && rll > i)
                checkIndex = Integer.parseInt(rl[i]);
            else
                checkIndex = 0;
            buf.append(getOptionHtml(list,i,checkIndex));
            //--------------------------------------------------
            rt = obj.getString("TS_RATE");
            // Explicit weights are summed into k and missing ones are counted in e; these become
            // totalRate and totalEmpty for getResult.
            if(!StringUtil.isEmpty(rt))
                k = k + Float.parseFloat(rt);
            else
                e++;
            // hd<i> carries the raw weight back so that getResult can apply it to question i.
            buf.append("<input type='hidden' value='" + rt + "' name='hd" +
                Integer.toString(i) + "'>");
        }//end for
        //------------------------------------------------------
        buf.append("<div class='noprint'><br>");
        // The self form takes its date from the query, while the leader form echoes the incoming
        // dt parameter, escaped for the attribute.
        if(isSelf)
            buf.append("<input type='hidden' value='" + request.getAttribute("query.WB_DATE") +
                "' name='dt'>");
        else
            buf.append("<input type='hidden' value='" + toAttrValue(request.getParameter("dt")) +
                "' name='dt'>");
        if(!isSelf)
            buf.append("<input type='hidden' value='" + toAttrValue(request.getParameter("code")) +
                "' name='code'>");
        buf.append("<input type='hidden' value='" + Float.toString(k) +
            "' name='totalRate'>");
        buf.append("<input type='hidden' value='" + Integer.toString(e) +
            "' name='totalEmpty'>");
        buf.append("<input type='hidden' value='" + Integer.toString(j) +
            "' name='subjectLengh'>");
        // submitMode is sent empty by default; getResult adds the rank update only when it reads
        // as true.
        buf.append("<input type='hidden' value='' id='submitMode' name='submitMode'>");
        request.setAttribute("formScript",buf.toString());
    }
    //---------------------------------------------------------------------------
    private static String toAttrValue(String value){
        // String.valueOf turns null into the text "null", so a missing parameter becomes that
        // literal value.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for(int i = 0;i < s.length();i++){
            char c = s.charAt(i);
            // These five characters are replaced because they could end or alter a single- or
            // double-quoted HTML attribute or inject markup.
            switch(c){
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    //---------------------------------------------------------------------------
    private String getOptionHtml(String[] list,int index,int checkIndex) throws Exception{
        StringBuilder buf = new StringBuilder();
        String t = Integer.toString(index);
        buf.append("<br><p>");
        String s;
        //------------------------------------------------------
        for(int i = 0;i < 5;i++){
            if(i > 0)
                buf.append(" &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ");
            s = Integer.toString(i);
            // The radio name rd<index> is what getResult reads, and since i is a single digit the
            // id op<i><index> stays unique per option.
            buf.append("<label for='op" + s + t + "'><input type='radio' name='rd" +
                t + "' id='op" + s + t + "'");
            // Option values descend from 5 to 1 left to right; an option is checked when its value
            // equals the saved answer.
            if((5 - i) == checkIndex)
                buf.append(" checked");
            buf.append(" value='" + Integer.toString(5 - i) +
                "'>" + list[i] + "</label>");
        }//end for
        buf.append("</p>");
        //------------------------------------------------------
        return buf.toString();
    }
    //---------------------------------------------------------------------------
}
