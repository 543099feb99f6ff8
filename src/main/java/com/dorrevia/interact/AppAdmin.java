/*
 * Server-side steps for a form-based approval and handling workflow: each public method reads
 * result sets, flow settings and the current user from request attributes or parameters, then
 * either stores its results as request attributes or writes markup or script straight to the
 * response. getFormLabel and getFormFields each build a select column list plus two ordered maps
 * of grid and single-value fields, stored as "hashMap1" and "hashMap2". generateHtml expects the
 * String[] maps from getFormLabel, and generateScript expects the Integer maps from getFormFields,
 * so the matching builder must run before them on the same request. getInsertFields and initForm
 * prepare insert placeholders and Ext JS form script, and resolve approvers and handlers through
 * getApprovalUsers, getApprovalList, getDoUsers and getRoleUser, which consult a department tree
 * JSON and the WB_USER table. processDone and setApproval move each posted grid row one step along
 * its handler or approver list.
 */
package com.dorrevia.interact;

import com.dorrevia.utils.DateUtil;
import com.dorrevia.utils.DbUtil;
import com.dorrevia.utils.JsonUtil;
import com.dorrevia.utils.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares no fields, so every method works only through the request and response it is given;
 * methods pass data to each other purely by named request attributes.
 */
public class AppAdmin {
	/**
	 * Defaults the "execDate" attribute to the request's "sys.now" value when it is missing or
	 * empty; an existing value is kept.
	 */
	public void setExecDate(HttpServletRequest request,HttpServletResponse response) throws Exception {
		if(StringUtil.isEmpty((String)request.getAttribute("execDate")))
			request.setAttribute("execDate",request.getAttribute("sys.now"));
	}

	public void getMyApprSql(HttpServletRequest request,HttpServletResponse response) throws Exception {
		// Each semicolon-separated "column=expression" pair is handed to DbUtil.getDefaultWhere.
		// The {#sys.realname#}({#sys.code#}) text has the same "name(code)" form that processDone
		// and setApproval build for the caller. Rows whose approver A137 names someone else sort
		// as 4, a stored 3 shows as 1, and A51 becomes a 0/1 presence flag.
		String sql="WB_SORT=case when A137<>'{#sys.realname#}({#sys.code#})' then 4"+
				" when WB_SORT=3 then 1 else WB_SORT end;"+
				"A51=case when A51 is null then 0 else 1 end";
		DbUtil.getDefaultWhere(request,response,sql,true);
	}

	public void getMyDoSql(HttpServletRequest request,HttpServletResponse response) throws Exception {
		// Same scheme as getMyApprSql, but keyed on the handler column A133: rows held by someone
		// else get WB_SORT 6, and a stored 7 becomes 4.
		String sql="WB_SORT=case when A133<>'{#sys.realname#}({#sys.code#})' then 6"+
				" when WB_SORT=7 then 4 else WB_SORT end;"+
				"A51=case when A51 is null then 0 else 1 end";
		DbUtil.getDefaultWhere(request,response,sql,true);
	}

	public void getMyFormSql(HttpServletRequest request,HttpServletResponse response) throws Exception {
		// Shows the handler A133 in place of the approver A137 once WB_SORT is above 3 and a
		// handler is set; A51 again becomes a 0/1 flag.
		String sql="A137=case when WB_SORT>3 and A133 is not null then A133 else A137 end;"+
				"A51=case when A51 is null then 0 else 1 end";
		DbUtil.getDefaultWhere(request,response,sql,true);
	}

	/**
	 * Moves every row of the posted "grid" JSON one step along its handler list and records a
	 * per-row status. A134 holds the comma list of handlers, optionally followed by "|" and a
	 * trail of finished entries. A133 is the current handler; it must match the caller, or the
	 * whole request fails before any attribute is set. doType 6 passes the row on, or completes it
	 * at the end of the list; any other value leaves the handler in place with WB_SORT 5.
	 */
	public void processDone(HttpServletRequest request,HttpServletResponse response) throws Exception {
		int i,j,k,l;
		int flag=0;
		String[] allList;
		JSONObject jo;
		String divider,t;

		// A missing or non-numeric doType makes Integer.parseInt throw NumberFormatException.
		int doType=Integer.parseInt(request.getParameter("doType"));
		boolean approval=(doType==6);
		JSONArray ja=new JSONArray(request.getParameter("grid"));
		String a45Text=request.getParameter("A45");
		String now=request.getAttribute("sys.now").toString();
		// The caller's identity in the same "name(code)" form that A133 values are compared
		// against.
		String me=request.getAttribute("sys.realname")+"("+request.getAttribute("sys.code")+")";
		StringBuilder result=new StringBuilder();

		j=ja.length();
		result.append("[");
		for(i=0;i<j;i++) {
			if(i>0) result.append(",");
			jo=ja.getJSONObject(i);
			String allUser=jo.getString("A134");
			// With no "|" yet, the whole string is the handler list, and the trail appended later
			// needs a leading "|". Once a "|" exists the separator is already there, so divider is
			// empty.
			int p=allUser.indexOf("|");
			if(p==-1) {
				p=allUser.length();
				divider="|";
			} else
				divider=""; // 已添加

			allUser=allUser.substring(0,p);
			String currUser=jo.getString("A133");
			if(!StringUtil.isSame(currUser,me)) {
				throw new Exception("当前经办人与请求经办人不相符。");
			}

			allList=allUser.split(",");
			// k is one past the position StringUtil.stringInList reports for the current handler,
			// and l is the list length. Example: with list "a(1),b(2)" and handler "a(1)" found at
			// 0, k=1 < 2, so a pass-on hands the row to "b(2)" with WB_SORT 7. With handler
			// "b(2)", k=2 reaches l, so the row ends as "办理完成" with WB_SORT 6.
			k=StringUtil.stringInList(allList,currUser)+1;
			l=allList.length;
			if(k>=l) {
				k=l-1;
				if(approval) {
					jo.put("WB_SORT",6);
					flag=6;
					jo.put("A133","办理完成");
				}
				else {
					jo.put("WB_SORT",5);
					flag=5;
					jo.put("A133",currUser);
				}
			} else {
				if(approval) {
					jo.put("WB_SORT",7);
					// flag is 6 for a mid-list pass-on as well as a final one; only WB_SORT (7
					// here, 6 at the end) tells the two apart.
					flag=6;

					jo.put("A133",allList[k]);
				} else {
					jo.put("WB_SORT",5);
					flag=5;
					jo.put("A133",currUser);
				}
			}

			// Only pass-on steps extend the trail: StringUtil.getBracketText of the current
			// handler plus a closing "|" is appended after the whole existing A134 text, so
			// "a(1),b(2)" first becomes "a(1),b(2)|" followed by that text and "|".
			if(approval)
				jo.put("A134",jo.getString("A134")+divider+StringUtil.getBracketText(currUser,true)+"|");

			t=jo.getString("A43");
			if(t==null) t="";
			// The new reply paragraph goes in front of the existing A43 text, so the newest reply
			// shows first. {@!W!@} is the width placeholder that generateHtml later replaces with
			// its computed page width.
			jo.put("A43","<p style=\"width:{@!W!@};line-height:17px;\"><b>"+currUser+" 于 "+now+" 回复："+
				"<br>"+StringUtil.toHTML(a45Text)+"</b></p>"+t);
			ja.put(i,jo);
			// One status per row, in row order; two rows both passed on give "[6,6]".
			result.append(flag);
		}
		result.append("]");
		// The rewritten rows and the status array are returned only as the "grid" and "doResult"
		// attributes; nothing is written to the response.
		request.setAttribute("grid",ja.toString());
		request.setAttribute("doResult",result);
	}

	public void processApproval(HttpServletRequest request,HttpServletResponse response) throws Exception {
		// StringUtil.getStringBool turns the "approved" parameter into the approve-or-reject
		// choice.
		setApproval(request,StringUtil.getStringBool(request.getParameter("approved")));
	}

	/**
	 * Approval counterpart of processDone, working on A44 (approver list plus "|" trail) and A137
	 * (current approver), which must match the caller. Approving moves to the next approver with
	 * WB_SORT 3, or at the list end sets WB_SORT 4 and "审批完成". Rejecting keeps the approver and
	 * sets WB_SORT 2. The status array holds 4 for every approval and 2 for every rejection, and
	 * is stored as "apprResult".
	 */
	private void setApproval(HttpServletRequest request,boolean approval) throws Exception {
		int i,j,k,l;
		int flag=0;
		String[] allList;
		JSONObject jo;
		String divider,t;

		JSONArray ja=new JSONArray(request.getParameter("grid"));
		String now=request.getAttribute("sys.now").toString();
		String a45Text=request.getParameter("A45");
		String me=request.getAttribute("sys.realname")+"("+request.getAttribute("sys.code")+")";
		StringBuilder result=new StringBuilder();

		j=ja.length();
		result.append("[");
		for(i=0;i<j;i++) {
			if(i>0) result.append(",");
			jo=ja.getJSONObject(i);
			String allUser=jo.getString("A44");
			int p=allUser.indexOf("|");
			if(p==-1) {
				p=allUser.length();
				divider="|";
			} else
				divider=""; // 已添加

			allUser=allUser.substring(0,p);
			String currUser=jo.getString("A137");
			if(!StringUtil.isSame(currUser,me)) {
				throw new Exception("当前审批人与请求审批人不相符。");
			}

			allList=allUser.split(",");
			k=StringUtil.stringInList(allList,currUser)+1;
			l=allList.length;
			if(k>=l) {
				k=l-1;
				if(approval) {
					jo.put("WB_SORT",4);
					flag=4;
					jo.put("A137","审批完成");
				}
				else {
					jo.put("WB_SORT",2);
					flag=2;
					jo.put("A137",currUser);
				}
			} else {
				if(approval) {
					jo.put("WB_SORT",3);
					flag=4;

					jo.put("A137",allList[k]);
				} else {
					jo.put("WB_SORT",2);
					flag=2;
					jo.put("A137",currUser);
				}
			}

			if(approval)
				jo.put("A44",jo.getString("A44")+divider+StringUtil.getBracketText(currUser,true)+"|");

			t=jo.getString("A45");
			if(t==null) t="";
			// Unlike A43 in processDone, the new opinion paragraph is appended after the existing
			// A45 text, so opinions read oldest first.
			t+="<p style=\"width:{@!W!@};line-height:17px;\">";
			jo.put("A45",t+currUser+" 于 "+now+" 作出审批："+"<br>"+StringUtil.toHTML(a45Text)+"</p>");
			ja.put(i,jo);
			result.append(flag);
		}
		result.append("]");
		request.setAttribute("grid",ja.toString());
		request.setAttribute("apprResult",result);
	}

	/**
	 * Builds menu-item object literals from up to 10 rows of "workHisQuery". Each item's text is
	 * column 1, and its handler calls createUserForm with that text. With no rows, a single
	 * text-only item is emitted so the menu is never empty.
	 */
	public void getHisMenu(HttpServletRequest request,HttpServletResponse response) throws Exception {
		int i=0;
		ResultSet rs=(ResultSet)request.getAttribute("workHisQuery");
		StringBuilder buf=new StringBuilder();
		// rs.next() is evaluated before the counter test, so once 10 items exist one more row is
		// read and dropped.
		while(rs.next()&&i<10) {
			if(i>0) buf.append(",");
			buf.append("{text:\"");
			// The text goes through StringUtil.toExpress before it is placed inside the
			// double-quoted literal.
			buf.append(StringUtil.toExpress(rs.getString(1)));
			buf.append("\",handler:function(c){createUserForm(c.text);}}");
			i++;
		}
		if(i==0) buf.append("{text:\"无可用历史表单\"}");
		request.setAttribute("hisMenuScript",buf.toString());
	}
	
	/**
	 * Reads field definitions (column 1 name, 2 single flag where 1 means single, 3 label, 4
	 * width, 5 type). It builds the select list "formFields" and two ordered maps, grid fields in
	 * "hashMap1" and single fields in "hashMap2", each valued [position, label, width, type].
	 * generateHtml relies on these String[] values.
	 */
	public void getFormLabel(HttpServletRequest request,HttpServletResponse response) throws Exception {
		ResultSet rs=(ResultSet)request.getAttribute("formQuery");
		StringBuilder buf=new StringBuilder();
		boolean isFirst=true;
		// Positions start at 2 because generateHtml reads column position+1, so the first listed
		// field is column 3 of the data query; that method reads column 1 as the application date.
		int i=2;
		LinkedHashMap<String,String[]> gridFields=new LinkedHashMap<String,String[]>();
		LinkedHashMap<String,String[]> singleFields=new LinkedHashMap<String,String[]>();
		while(rs.next()) {
			String name=rs.getString(1);
			boolean single=(rs.getInt(2)==1);
			boolean inGrid=gridFields.containsKey(name);
			boolean inSingle=singleFields.containsKey(name);
			String[] list={Integer.toString(i),rs.getString(3),rs.getString(4),rs.getString(5)};
			if(single) {
				// A name present in both maps shares one position and appears once in formFields;
				// only a first occurrence takes a new position and bumps i. Example: rows (X
				// grid), (Y single), (X single) give X position 2 in both maps, Y position 3, and
				// formFields "X,Y".
				if(inGrid) list[0]=gridFields.get(name)[0];
				singleFields.put(name,list);
			} else {
				if(inSingle) list[0]=singleFields.get(name)[0];
				gridFields.put(name,list);
			}
			if(!(inGrid||inSingle)) {
				if(isFirst) isFirst=false;
				else buf.append(",");
				// A type "8" field is selected as a 0/1 expression aliased "A51" instead of by its
				// own name.
				if(StringUtil.isEqual(list[3],"8"))
					buf.append("case when A51 is null then 0 else 1 end as \"A51\"");
				else
					buf.append(name);
				i++;
			}
		}
		// A136, A43 and A45 always end up in the single map. When the grid map lacks one, it is
		// appended to formFields with type "1" and no label or width; otherwise the single map
		// reuses the grid entry's array. Continuing the example: A136 gets 4, A43 5 and A45 6,
		// giving "X,Y,A136,A43,A45".
		if(!gridFields.containsKey("A136")) {
			buf.append(",A136");
			String[] list={Integer.toString(i++),null,null,"1"};
			singleFields.put("A136",list);
		} else
			singleFields.put("A136",gridFields.get("A136"));
		if(!gridFields.containsKey("A43")) {
			buf.append(",A43");
			String[] list={Integer.toString(i++),null,null,"1"};
			singleFields.put("A43",list);
		} else
			singleFields.put("A43",gridFields.get("A43"));
		if(!gridFields.containsKey("A45")) {
			buf.append(",A45");
			String[] list={Integer.toString(i),null,null,"1"};
			singleFields.put("A45",list);
		} else
			singleFields.put("A45",gridFields.get("A45"));
		request.setAttribute("formFields",buf.toString());
		request.setAttribute("hashMap1",gridFields);
		request.setAttribute("hashMap2",singleFields);
	} //getFormLabel

	/**
	 * Copies the first row of the "USER" result set into "USER.<column label>" attributes. Columns
	 * 2, 6, 9, 11 and 12 are translated through the map from DbUtil.initTextMaps, looked up as
	 * "<column>_<raw value>", so column 2 holding "1" uses key "2_1". Every other column goes
	 * through DbUtil.getFieldValue. An empty result sets nothing.
	 */
	private void convertMapValue(HttpServletRequest request) throws Exception {
		ResultSet rs=(ResultSet)request.getAttribute("USER");
		ResultSetMetaData meta;
		HashMap<String,String> map;
		String t;
		int i,j;

		if(rs.next()) {
			meta=rs.getMetaData();
			map=DbUtil.initTextMaps(request,"2=SEX,6=EDUCATION,9=MAR,11=POL,12=HUJI");
			j=meta.getColumnCount();
			for(i=1;i<=j;i++) {
				switch(i) {
				case 2: case 6: case 9: case 11: case 12:
					t=map.get(Integer.toString(i)+"_"+rs.getString(i));
					break;
				default:
					t=DbUtil.getFieldValue(rs,meta,i,false);
				}
				request.setAttribute("USER."+meta.getColumnLabel(i),t);
			}
		}
	} // convertMapValue

	/**
	 * Writes printable HTML for one record from "dataQuery": the first row fills the single-value
	 * table, and every later row is a grid row. Field order and types come from "hashMap1" and
	 * "hashMap2" as built by getFormLabel. {@!dp!@} is filled with the department row and {@!W!@}
	 * with the page width only at the end. An empty result writes an empty string.
	 */
	public void generateHtml(HttpServletRequest request,HttpServletResponse response) throws Exception {
		ResultSet rs=(ResultSet)request.getAttribute("dataQuery");
		ResultSetMetaData meta=rs.getMetaData();
		StringBuilder prefix=new StringBuilder();
		StringBuilder buf=new StringBuilder();
		String selDeptScript="";
		String history="";
		String subCap=(String)request.getAttribute("defQuery.WB_SUBCAP");
		boolean isFirst=true;
		boolean added=false;
		boolean addPrefix=false;
		LinkedHashMap<?,?> gridFields=(LinkedHashMap<?,?>)request.getAttribute("hashMap1");
		LinkedHashMap<?,?> singleFields=(LinkedHashMap<?,?>)request.getAttribute("hashMap2");
		Set<?> gridEntries=gridFields.entrySet();
		Set<?> singleEntries=singleFields.entrySet();
		int i,index,type;
		int pos;
		String[] list;
		String tp,cp;
		String width;
		int realWidth=0;
		Iterator<?> iter;

		if(rs.next()) {
			// With printTitle set, only the escaped applyTitle heading is used. Otherwise
			// addPrefix lets the flow info text and the A43 reply history into the prefix.
			if(StringUtil.getStringBool(request.getParameter("printTitle"))) {
				prefix.append("<p class=\"font_bigbold\" align=\"center\" style=\"width:{@!W!@}\">");
				prefix.append(StringUtil.toHTML(request.getParameter("applyTitle")));
				prefix.append("</p>");
			} else {
				addPrefix=true;
				tp="";
				if(request.getAttribute("USER")!=null) {
					// convertMapValue runs before StringUtil.replaceParameters, so the "USER.*"
					// attributes it sets already exist when the info text is expanded. WB_SORT 4
					// picks WB_INFO1, 6 picks WB_INFO2, and other values pick none.
					convertMapValue(request);
					i=rs.getInt("WB_SORT");
					if(i==4)
						tp=(String)request.getAttribute("flowQuery.WB_INFO1");
					else
						if(i==6) tp=(String)request.getAttribute("flowQuery.WB_INFO2");
					if(!StringUtil.isEmpty(tp)) {
						prefix.append("<p style=\"width:{@!W!@}\">");
						prefix.append(StringUtil.replaceParameters(request,"<b>"+StringUtil.toHTML(tp)+"</b>"));
						prefix.append("</p>");
					}
				}
			}

			buf.append("<p style=\"width:{@!W!@}\">申请日期：");
			buf.append(StringUtil.toHTML(DateUtil.dateToString(rs.getTimestamp(1))));
			buf.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;申请人：");
			buf.append(StringUtil.toHTML(request.getParameter("applyUser")));
			buf.append("</p>");
			// {@!dp!@} reserves the first table row for the department row, which is known only
			// once the loop reaches A136.
			buf.append("<table width='647' cellpadding='0' class='sys_normal' cellspacing='0'>{@!dp!@}");
			iter=singleEntries.iterator();
			while(iter.hasNext()) {
				Map.Entry<?,?> entry=(Map.Entry<?,?>)iter.next();
				list=(String[])entry.getValue();
				// The stored position plus one is the JDBC column index, matching the two leading
				// columns described in getFormLabel.
				index=Integer.parseInt(list[0])+1;
				type=Integer.parseInt(list[3]);
				// A43, A45 and A136 are kept out of the table. A43 joins the prefix only when
				// addPrefix is set; A45 is held as history appended after all tables; A136 becomes
				// the department row titled by flowQuery.DEPT_TITLE, or "部门" when that is empty.
				if(StringUtil.isEqual(meta.getColumnLabel(index),"A43")) {
					tp=rs.getString(index);
					if(addPrefix&&!StringUtil.isEmpty(tp))
						prefix.append(tp);
					continue;
				}
				if(StringUtil.isEqual(meta.getColumnLabel(index),"A45")) {
					history=rs.getString("A45");
					continue;
				}
				if(StringUtil.isEqual(meta.getColumnLabel(index),"A136")) {
					tp=rs.getString("A136");
					if(!StringUtil.isEmpty(tp)) {
						cp=(String)request.getAttribute("flowQuery.DEPT_TITLE");
						if(StringUtil.isEmpty(cp)) cp="部门";
						selDeptScript="<tr><td height='22' width='140'>"+cp+"</td><td>"+
							StringUtil.toHTML(tp)+"</td></tr>";
					}
					continue;
				}
				buf.append("<tr><td height='22' width='140'>");
				buf.append(list[1]);
				buf.append("</td>");
				buf.append("<td>");
				// Type codes: 2 is an integer with grouping, 3 has two decimals, 4 is a standard
				// date, 5 is a date-time with a trailing " 00:00:00" cut off, and 8 shows "（见附件）"
				// when its flag column is "1". Anything else is escaped text.
				switch(type) {
				case 2:
					buf.append(StringUtil.toHTML(StringUtil.formatFloat(rs.getString(index),"#,##0")));
					break;
				case 3:
					buf.append(StringUtil.toHTML(StringUtil.formatFloat(rs.getString(index),"#,##0.00")));
					break;
				case 4:
					buf.append(StringUtil.toHTML(DateUtil.formatStdDate(rs.getTimestamp(index))));
					break;
				case 5:
					tp=DateUtil.dateToString(rs.getTimestamp(index));
					pos=tp.indexOf(" 00:00:00");
					if(pos!=-1) tp=tp.substring(0,pos);
					buf.append(StringUtil.toHTML(tp));
					break;
				case 8:
					if(StringUtil.isEqual(rs.getString(index),"1"))
						buf.append("（见附件）");
					 else
						buf.append("&nbsp;");
					break;		
				default:
					buf.append(StringUtil.toHTML(rs.getString(index)));
				}
				buf.append("</td></tr>");
			}
			buf.append("</table>");
			// The remaining rows form the grid. The header row is written once, before the first
			// of them, and the column widths summed there (a missing width counts as 130) become
			// realWidth.
			while(rs.next()) {
				if(isFirst) {
					if(StringUtil.isEmpty(subCap))
						buf.append("<br>");
					else
						buf.append("<p style='width:{@!W!@}'>"+subCap+"：</p>");
					buf.append("<table width='{@!W!@}' cellpadding='0' class='sys_normal' cellspacing='0'><tr>");	
					iter=gridEntries.iterator();
					while(iter.hasNext()) {
						Map.Entry<?,?> entry=(Map.Entry<?,?>)iter.next();
						list=(String[])entry.getValue();
						width=list[2];
						if(StringUtil.isEmpty(width)) width="130";
						realWidth+=Integer.parseInt(width);
						buf.append("<td height='22' width='"+width+"'>");
						buf.append(StringUtil.toHTML(list[1]));
						buf.append("</td>");
					}	
					buf.append("</tr>");
					isFirst=false;
				}
				added=true;
				buf.append("<tr>");
				iter=gridEntries.iterator();
				while(iter.hasNext()) {
					Map.Entry<?,?> entry=(Map.Entry<?,?>)iter.next();
					list=(String[])entry.getValue();
					width=list[2];
					if(StringUtil.isEmpty(width)) width="130";
					type=Integer.parseInt(list[3]);
					index=Integer.parseInt(list[0])+1;
					// Types 2 and 3 are right-aligned; there is no case 8 here, so type 8 falls
					// through to plain escaped text.
					if((type==2)||(type==3))
						buf.append("<td height='22' align='right'>");
					else
						buf.append("<td height='22'>");
					switch(type) {
					case 2:
						buf.append(StringUtil.toHTML(StringUtil.formatFloat(rs.getString(index),"#,##0")));
						break;
					case 3:
						buf.append(StringUtil.toHTML(StringUtil.formatFloat(rs.getString(index),"#,##0.00")));
						break;
					case 4:
						buf.append(StringUtil.toHTML(DateUtil.formatStdDate(rs.getTimestamp(index))));
						break;
					case 5:
						tp=DateUtil.dateToString(rs.getTimestamp(index));
						pos=tp.indexOf(" 00:00:00");
						if(pos!=-1) tp=tp.substring(0,pos);
						buf.append(StringUtil.toHTML(tp));
						break;
					default:
						buf.append(StringUtil.toHTML(rs.getString(index)));
					}
					buf.append("</td>");
				}
				buf.append("</tr>");
			}
			// The grid table is opened together with its first row, so it is closed only when at
			// least one grid row was written.
			if(added) buf.append("</table>");
			if(!StringUtil.isEmpty(history))
				buf.append(history);
			// The width never drops below the fixed 647 of the single-value table: grid widths
			// 100, empty and 200 sum to 430, so 647 is used.
			if(realWidth<647) realWidth=647;
			// The department row is placed into the body and the body is appended to the prefix.
			// Then every {@!W!@} in the whole output, including those inside the stored A43 and
			// A45 paragraphs, is replaced by the width.
			prefix.append(StringUtil.replace(buf.toString(),"{@!dp!@}",selDeptScript));
			response.getWriter().print(StringUtil.replace(prefix.toString(),"{@!W!@}",Integer.toString(realWidth)));
		} else
			response.getWriter().print("");
	}

	/**
	 * Writes the "dataQuery" record as an Ext-style data object. The first row fills simpleData
	 * with "<name>__sp" keys, every later row becomes an entry of row, and total counts only those
	 * later rows. Map values are cast to Integer, so "hashMap1" and "hashMap2" must come from
	 * getFormFields, whose positions are direct column indexes.
	 */
	public void generateScript(HttpServletRequest request,HttpServletResponse response) throws Exception {
		ResultSet rs=(ResultSet)request.getAttribute("dataQuery");
		ResultSetMetaData meta=rs.getMetaData();
		StringBuilder buf=new StringBuilder();
		boolean isFirst=true,isFirst1=true;
		int i=0;
		LinkedHashMap<?,?> gridFields=(LinkedHashMap<?,?>)request.getAttribute("hashMap1");
		LinkedHashMap<?,?> singleFields=(LinkedHashMap<?,?>)request.getAttribute("hashMap2");
		Set<?> gridEntries=gridFields.entrySet();
		Set<?> singleEntries=singleFields.entrySet();

		if(!rs.next()) {
			// With no rows, total is 0 and simpleData and row are empty, but the field metadata is
			// still sent.
			response.getWriter().print("{total:0,simpleData:{},metaData:{totalProperty:\"total\",root:\"row\","+
				"fields:["+DbUtil.getFieldsJson(meta,false)+"]},row:[]}");
			return;
		}

		
		buf.append("simpleData:{");
		for(Object e:singleEntries) {
			if(isFirst) isFirst=false;
			else buf.append(",");
			Map.Entry<?,?> entry=(Map.Entry<?,?>)e;
			buf.append(entry.getKey());buf.append("__sp:\"");
			buf.append(StringUtil.toExpress(DbUtil.getFieldValue(rs,meta,((Integer)entry.getValue()).intValue(),false)));
			buf.append("\"");
		}
		isFirst=true;
		buf.append("},metaData:{totalProperty:\"total\",root:\"row\",fields:[");
		buf.append(DbUtil.getFieldsJson(meta,false));
		buf.append("]},row:[");
		

		while(rs.next()) {
			i++;
			if(isFirst) isFirst=false;
			else buf.append(",");
			buf.append("{");
			isFirst1=true;
			for(Object e:gridEntries) {
				if(isFirst1) isFirst1=false;
				else buf.append(",");
				Map.Entry<?,?> entry=(Map.Entry<?,?>)e;
				buf.append(entry.getKey());buf.append(":\"");
				buf.append(StringUtil.toExpress(DbUtil.getFieldValue(rs,meta,((Integer)entry.getValue()).intValue(),false)));
				buf.append("\"");
			}
			// Every row gets an empty WB_SORT member after its grid fields.
			buf.append(",WB_SORT:\"\"}");
		}

		buf.append("]}");
		// total is prepended only now, because i is known only after the loop; a record with three
		// rows gives total 2.
		response.getWriter().print("{total:"+Integer.toString(i)+","+buf.toString());
	}
	
	/**
	 * Converts the department tree JSON in "deptQuery.KEY_VALUE" into a checkbox tree with
	 * JsonUtil.addCheckBoxToTree and stores it as "checkDeptTree"; with an empty value nothing is
	 * set.
	 */
	public void initWorkFlow(HttpServletRequest request,HttpServletResponse response) throws Exception {
		String s=(String)request.getAttribute("deptQuery.KEY_VALUE");
		if(!StringUtil.isEmpty(s)) {
			JSONArray ja=new JSONArray(s);

			request.setAttribute("checkDeptTree",JsonUtil.addCheckBoxToTree(ja));
		} // if
	} // initWorkFlow

	/**
	 * Merges up to four approver sources into one list joined by divider. Slot 1 comes from the
	 * flow's user rules through getDoUsers; slot 2 from managers of the applicant's department,
	 * limited by f1/f2; slot 3 from managers of the selected department, limited by f3/f4; slot 4
	 * from managers of the quoted department list. order names the slots to use, 1-based, so "2,1"
	 * puts department managers ahead of rule users.
	 */
	private String getApprovalList(HttpServletRequest request,
			int f1,int f2,int f3,int f4,
			String deptList,String userList,
			String myDept,String selDept,String deptTree,
			String order,String applyCode,String divider) throws Exception {
		String[] allUser=new String[4];
		String[] orderList=StringUtil.split(order,",");
		StringBuilder buf=new StringBuilder();
		JSONArray array=new JSONArray(deptTree);

		// An empty JSON array "[]" counts as no user rules.
		if(StringUtil.isEmpty(userList)||StringUtil.isEqual(userList,"[]"))
			allUser[0]="";
		else {
			String exp=(String)request.getAttribute("smExpress");
			if(StringUtil.isEmpty(exp)) exp="";
			allUser[0]=getDoUsers(
				request,
				userList,
				(String)request.getAttribute("getDept.DEPT"),
				(String)request.getAttribute("deptTree.KEY_VALUE"),
				exp
			);
		} // if

		if(f1!=0)
			allUser[1]=getDeptManagers(array,myDept,f1,f2,applyCode);
		else
			allUser[1]="";

		if(f3!=0)
			allUser[2]=getDeptManagers(array,selDept,f3,f4,applyCode);
		else
			allUser[2]="";

		// "''" is an empty quoted department list and counts as none.
		if(StringUtil.isEmpty(deptList)||StringUtil.isEqual(deptList,"''"))
			allUser[3]="";
		else
			allUser[3]=getManager(array,deptList);

		int i;
		boolean isFirst=true;
		int j=orderList.length;

		for(i=0;i<j;i++) {
			// Each order entry must be 1 to 4; slots that came out empty are skipped.
			String t1=allUser[Integer.parseInt(orderList[i])-1];
			if(!StringUtil.isEmpty(t1)) {
				if(isFirst) isFirst=false;
				else buf.append(",");
				buf.append(t1);
			}
		} // for

		// Duplicates are removed by scanning backward and inserting each new entry at the front,
		// so the last occurrence keeps its place: "a(1),b(2),a(1)" becomes "b(2),a(1)". Entries
		// whose StringUtil.getBracketText equals applyCode are dropped as well.
		String[] sl=StringUtil.split(buf.toString(),",");
		j=sl.length;
		ArrayList<String> ul=new ArrayList<String>();
		for(i=0;i<j;i++) {
			String s=sl[j-i-1];
			if(ul.indexOf(s)==-1&&!StringUtil.isEqual(StringUtil.getBracketText(s,true),applyCode))
				ul.add(0,s);
		} // for

		return StringUtil.joinList(ul,divider);
	} // getApprovalList

	/**
	 * Takes a quoted list such as "'Sales','HR'", strips the outer quotes and splits on "','". It
	 * returns the deptMng value of each matching tree node in reverse order, so HR's comes first.
	 * A name missing from the tree throws, with a link to the department module.
	 */
	private String getManager(JSONArray deptTree,String depts) throws Exception {
		String[] l=depts.substring(1,depts.length()-1).split("','");
		StringBuilder buf=new StringBuilder();
		int i,j;
		JSONObject obj;

		j=l.length;
		for(i=0;i<j;i++) {
			if(i>0) buf.append(",");
			obj=JsonUtil.locateObject(deptTree,"text",l[j-i-1]);
			if(obj==null)
				throw new Exception("部门 \""+l[j-i-1]+"\" 没有添加进部门组织结构中。请先在<a href='javascript:SubmitToServer(\"main?action=dorrevia/application/hr/deptOrg.xwl\",null,\"部门组织\",\"icon_org\")'>部门组织</a>模块中添加该部门。");
			buf.append(obj.getString("deptMng"));
		} // for

		return buf.toString();
	} //getManager

	/**
	 * Gets a "/"-separated deptMng chain for deptName from JsonUtil.getPropertyTree, passing a
	 * message template for a department with no manager, and takes entries from the end of the
	 * chain. The count is l-f2, capped at f1 and raised to at least 1. The applicant's own entry
	 * is skipped without counting. Example: chain "a/b/c/d" with f1=2 and f2=1 gives min(3,2)=2,
	 * so "d,c".
	 */
	private String getDeptManagers(JSONArray deptTree,String deptName,int f1,int f2,String applyCode) throws Exception {
		String s=JsonUtil.getPropertyTree(deptTree,"text",deptName,"deptMng",
			"\"%s\" 未指定负责人，请先在<a href='javascript:SubmitToServer(\"main?action=dorrevia/application/hr/deptOrg.xwl\",null,\"部门组织\",\"icon_org\")'>部门组织</a>模块中编辑该部门的负责人。"
		);
		// A null result means the department is not in the tree at all.
		if(s==null)
			throw new Exception("部门 \""+deptName+"\" 没有添加进部门组织结构中。请先在<a href='javascript:SubmitToServer(\"main?action=dorrevia/application/hr/deptOrg.xwl\",null,\"部门组织\",\"icon_org\")'>部门组织</a>模块中添加该部门。");
		String[] list=StringUtil.split(s,"/");

		StringBuilder result=new StringBuilder();
		int i,j,k,l;
		String t;
		boolean isFirst=true;

		l=list.length;j=l-f2;k=0;
		if(j>f1) j=f1;
		if(j<1) j=1;
		for(i=0;i<l;i++) {
			t=list[l-i-1];
			if(StringUtil.isSame(StringUtil.getBracketText(t,true),applyCode)) continue;
			if(isFirst) isFirst=false;
			else result.append(",");
			result.append(t);
			k++;
			if(k>=j) break;
		} // for

		return result.toString();
	} // getDeptManagers

	/**
	 * From field definitions in "query" (1 name, 2 type, 3 single flag) builds insert placeholder
	 * lists and matching column lists, with grid and single fields kept apart. Each list starts
	 * with a comma so it can follow fixed columns. Afterwards it resolves the approver chain and
	 * the handler chain for the new record.
	 */
	public void getInsertFields(HttpServletRequest request,HttpServletResponse response) throws Exception {
		ResultSet rs=(ResultSet)request.getAttribute("query");
		StringBuilder buf=new StringBuilder();
		StringBuilder def=new StringBuilder();
		StringBuilder bufSimple=new StringBuilder();
		StringBuilder defSimple=new StringBuilder();
		boolean single;
		int type;
		String f,s,t;

		while(rs.next()) {
			f=rs.getString(1);
			type=rs.getInt(2);
			// Type 8 (attachment) is always single. Single placeholders carry "__sp", and single
			// dates also carry "__hd", so field "F" of type 4 marked single becomes
			// "{?timestamp.F__sp__hd?}".
			single=(type==8||StringUtil.getStringBool(rs.getString(3)));
			if(single)
				t="__sp";
			else
				t="";
			switch(type) {
			case 2: case 3:
				s="{?double."+f+t+"?}";
				break;
			case 4: case 5:
				if(single) t+="__hd";
				s="{?timestamp."+f+t+"?}";
				break;
			case 6:
				s="{?charstream."+f+t+"?}";
				break;
			case 8:
				// An attachment adds two placeholders, the blob content and the "__file" value,
				// and two columns, the field itself and A138.
				s="{?blob."+f+t+"?},{?"+f+t+"__file?}";
				f+=",A138";
				break;
			default:
				s="{?"+f+t+"?}";
			}
			if(single) {
				bufSimple.append(","+s);
				defSimple.append(","+f);
			} else {
				buf.append(","+s);
				def.append(","+f);
			}
		} // while 
		request.setAttribute("insertFields",buf.toString());
		request.setAttribute("defFields",def.toString());
		request.setAttribute("insertSimple",bufSimple.toString());
		request.setAttribute("defSimple",defSimple.toString());

		// 查询下一可用的审批人，两种情况，1.审批中 2.无审批流程
		String code=(String)request.getAttribute("sys.code");

		// The approver chain excludes the caller's own code, and its first entry becomes the
		// current approver.
		String cs=getApprovalUsers(request,response,code,",");

		String ts; // 当前审批人
		// With no approver the record is marked complete (4) at once; otherwise it is in progress
		// (1).
		if(StringUtil.isEmpty(cs)) {
			ts="";
			cs="";
			request.setAttribute("apprStatus",4);// 审批完成
		} else {
			String[] list=cs.split(",");
			ts=list[0];
			request.setAttribute("apprStatus",1); // 审批中
		} // if
		request.setAttribute("allApproval",cs);
		request.setAttribute("currentApproval",ts);

		// Handler rules in flowQuery.WB_DO are evaluated with the per-rule flags in "smDoexp".
		// When they yield nobody, a non-empty "jbUser" serves as both the whole handler list and
		// the current handler.
		cs=(String)request.getAttribute("flowQuery.WB_DO");
		if(StringUtil.isEmpty(cs)||StringUtil.isEqual(cs,"[]")) // 无指定经办人
			cs="";
		else
			cs=getDoUsers(
				request,
				cs,
				(String)request.getAttribute("getDept.DEPT"),
				(String)request.getAttribute("deptTree.KEY_VALUE"),
				request.getAttribute("smDoexp").toString()
			);

		if(StringUtil.isEmpty(cs)) { // 无指定经办人，检索常办人
			String jbUser=(String)request.getAttribute("jbUser");
			if(StringUtil.isEmpty(jbUser)) {
				ts="";
				cs="";
			} else {
				ts=jbUser;
				cs=jbUser;
			} // if
		} else
			ts=cs.split(",")[0];

		request.setAttribute("doUsers",cs);
		request.setAttribute("curUsr",ts);
	} // getInsertFields

	/**
	 * Returns true when role equals any "/"-separated segment of the text JsonUtil.getPropertyTree
	 * returns for any of the comma-separated roles. getDoUsers uses this to skip a role rule when
	 * its smSuper flag is set.
	 */
	private boolean isSuperior(JSONArray roleTree,String roles,String role) throws Exception {
		String[] l=roles.split(",");
		int i,j;
		String[] ss;
		j=l.length;
		for(i=0;i<j;i++) {
			String s=JsonUtil.getPropertyTree(roleTree,"text",l[i],"text",null);
			ss=s.split("/");
			for(String t:ss)
				if(StringUtil.isEqual(role,t)) return true;
		} // for
		return false;
	} // isSuperior

	/**
	 * For each rule in values whose character in express is not '0', collects users. A rule with
	 * smDept applies only when myDept is among the names JsonUtil.getTreeSubText lists under one
	 * of those departments. A rule with smRole is resolved by getRoleUser, or skipped when smSuper
	 * is set and isSuperior matches; otherwise the rule's fixed smUser is used. express needs at
	 * least one character per rule.
	 */
	private String getDoUsers(HttpServletRequest request,String values,
			String myDept,String dept,String express) throws Exception {
		if(StringUtil.isEmpty(values)) return "";

		StringBuilder buf=new StringBuilder();
		boolean isFirst=true;
		JSONArray array=new JSONArray(dept);
		JSONArray data=new JSONArray(values);
		String dbType=request.getAttribute("sys.dbType").toString();
		String scope=request.getAttribute("sys.scope").toString();
		String depts=JsonUtil.getPropertyTree(array,"text",myDept,"text",null);
		JSONArray roleTree=new JSONArray(request.getAttribute("roleQuery.KEY_VALUE").toString());
		String roles=request.getAttribute("sys.roles").toString();
		int x,y;
		boolean deptMatched;

		if(depts==null)
			throw new Exception("部门 \""+myDept+"\" 没有添加进部门组织结构中。请先在<a href='javascript:SubmitToServer(\"main?action=dorrevia/application/hr/deptOrg.xwl\",null,\"部门组织\",\"icon_org\")'>部门组织</a>模块中添加该部门。");
		// The department path for myDept, split on "/", lets getRoleUser search its entries from
		// the last one backward.
		String[] list=StringUtil.split(depts,"/");
		// One connection serves all role lookups and is closed in finally, even when a lookup
		// throws.
		Connection con=DbUtil.getConnection(request.getAttribute("sys.jndi").toString());
		try {
			y=data.length();
			for(x=0;x<y;x++) {
				if(express.charAt(x)=='0') continue; // 表达式为否，忽略
				JSONObject obj=data.getJSONObject(x);
				String smRole=obj.getString("smRole");
				String smUser=obj.getString("smUser");
				String smDept=obj.getString("smDept");
				boolean checkSuperior=StringUtil.getStringBool(obj.getString("smSuper"));
				String smLocal=obj.getString("smLocal");
				deptMatched=false;

				// 检查当前部门是否在指定部门范围内
				if(!StringUtil.isEmpty(smDept)) {
					String[] dpt=smDept.split(",");
					for(String d:dpt) {
						if(StringUtil.stringInList(JsonUtil.getTreeSubText(dept,d).split(","),myDept)!=-1) {
							deptMatched=true;
							break;
						} // if
					} // for
				} // if

				if(StringUtil.isEmpty(smDept)||deptMatched) {
					if(!StringUtil.isEmpty(smRole)) { // 角色
						if(checkSuperior&&isSuperior(roleTree,roles,smRole)) // 不考虑比自己高角色的人
							continue;
						smUser=getRoleUser(con,scope,list,smRole,dbType,smLocal);
					}
					if(!StringUtil.isEmpty(smUser)) {
						if(isFirst)
							isFirst=false;
						else
							buf.append(",");
						buf.append(smUser);
					}
				}
			} // for x
		} finally {
			DbUtil.closeConnection(con,false);
		}

		return buf.toString();
	} // getDoUsers

	/**
	 * Returns "name(code)" entries for users in scope who hold role. With local "1", only the
	 * department search runs; with "2", only the scope-wide search runs; any other value searches
	 * departments first and falls back to the scope-wide search when nothing was found.
	 */
	private String getRoleUser(Connection con,String scope,String[] list,
			String role,String dbType,String local) throws Exception {
		StringBuilder buf=new StringBuilder();
		boolean isFirst=true;
		PreparedStatement st=null;
		int i,j;


		j=list.length;
		try {
			// 先从本部门开始按角色查找
			if(!StringUtil.isEqual(local,"2")) {
				// Only the string-concatenation syntax differs between the three statements: "||"
				// for oracle, concat for mysql, "+" otherwise.
				if(StringUtil.isSame(dbType,"oracle")) {
					st=con.prepareStatement("select REAL_NAME,CODE from WB_USER where SCOPE=? and DEPT=? and ','||ROLENAME||',' like ?");
				} else {
					if(StringUtil.isSame(dbType,"mysql"))
						st=con.prepareStatement("select REAL_NAME,CODE from WB_USER where SCOPE=? and DEPT=? and concat(',',ROLENAME,',') like ?");
					else
						st=con.prepareStatement("select REAL_NAME,CODE from WB_USER where SCOPE=? and DEPT=? and ','+ROLENAME+',' like ?");
				} // if
				// 按部门路径从末端逐级查找，找到即停止
				for(i=0;i<j;i++) {
					st.setString(1,scope);
					st.setString(2,list[j-i-1]);
					// ROLENAME is wrapped in commas so whole role names match: stored "a,b"
					// becomes ",a,b,", which matches "%,b,%" but not a role "ab". Departments are
					// tried from the last path entry, and the first one returning any user ends
					// the search.
					st.setString(3,"%,"+role+",%");
					ResultSet rs=st.executeQuery();
					while(rs.next()) {
						if(isFirst)
							isFirst=false;
						else
							buf.append(",");
						buf.append(rs.getString(1)+"("+rs.getString(2)+")");
					}
					rs.close();
					if(!isFirst) break;
				} // for
				// The statement is closed and nulled so finally does not close it again, and a
				// second statement can be prepared for the scope-wide search.
				DbUtil.closeStatement(st);
				st=null;
			}

			// 根据 local 参数来处理是否为本部门角色
			// 如果为0或本部门角色没有值，则按角色查找
			if(isFirst&&!StringUtil.isEqual(local,"1")) {
				if(StringUtil.isSame(dbType,"oracle")) {
					st=con.prepareStatement("select REAL_NAME,CODE from WB_USER where SCOPE=? and ','||ROLENAME||',' like ?");
				} else {
					if(StringUtil.isSame(dbType,"mysql"))
						st=con.prepareStatement("select REAL_NAME,CODE from WB_USER where SCOPE=? and concat(',',ROLENAME,',') like ?");
					else
						st=con.prepareStatement("select REAL_NAME,CODE from WB_USER where SCOPE=? and ','+ROLENAME+',' like ?");
				}
				st.setString(1,scope);
				st.setString(2,"%,"+role+",%");

				ResultSet rs=st.executeQuery();
				while(rs.next()) {
					if(isFirst)
						isFirst=false;
					else
						buf.append(",");
					buf.append(rs.getString(1)+"("+rs.getString(2)+")");
				}
				rs.close();
			}
		} finally {
			if(st!=null) DbUtil.closeStatement(st);
		}

		return buf.toString();
	} // getRoleUser

	/**
	 * Reads the F1–F4 limits, turning missing or empty values into 0, which disables the matching
	 * department-manager slot in getApprovalList. It passes these, the flow lists, the applicant's
	 * department, the selected "previewDept", the department tree and the slot order to
	 * getApprovalList.
	 */
	private String getApprovalUsers(HttpServletRequest request,HttpServletResponse response,String code,
			String spliter) throws Exception {
		
		String f1=(String)request.getAttribute("flowQuery.F1");
		if(StringUtil.isEmpty(f1)) f1="0";
		String f2=(String)request.getAttribute("flowQuery.F2");
		if(StringUtil.isEmpty(f2)) f2="0";
		String f3=(String)request.getAttribute("flowQuery.F3");
		if(StringUtil.isEmpty(f3)) f3="0";
		String f4=(String)request.getAttribute("flowQuery.F4");
		if(StringUtil.isEmpty(f4)) f4="0";

		return getApprovalList(
			request,Integer.parseInt(f1),Integer.parseInt(f2),
			Integer.parseInt(f3),Integer.parseInt(f4),
			(String)request.getAttribute("flowQuery.DEPT_LIST"),
			(String)request.getAttribute("flowQuery.USER_LIST"),
			(String)request.getAttribute("getDept.DEPT"),
			StringUtil.fetchString(request,"previewDept"),
			(String)request.getAttribute("deptTree.KEY_VALUE"),
			(String)request.getAttribute("flowQuery.WB_ORDER"),
			code,spliter
		);
	} // getApprovalUsers

	/**
	 * Same grid/single split as getFormLabel, but the values are Integer column indexes starting
	 * at 1, which generateScript passes straight to DbUtil.getFieldValue. A51 is skipped, and
	 * A133, A136 and A139 always end up in the single map. Example: rows (X grid), (Y single) give
	 * X 1, Y 2, A133 3, A136 4, A139 5 and formFields "X,Y,A133,A136,A139".
	 */
	public void getFormFields(HttpServletRequest request,HttpServletResponse response) throws Exception {
		ResultSet rs=(ResultSet)request.getAttribute("query");
		StringBuilder buf=new StringBuilder();
		boolean isFirst=true;
		int i=1;
		LinkedHashMap<String,Integer> gridFields=new LinkedHashMap<String,Integer>();
		LinkedHashMap<String,Integer> singleFields=new LinkedHashMap<String,Integer>();
		while(rs.next()) {
			String name=rs.getString(1);
			if(StringUtil.isSame(name,"A51")) continue;
			boolean single=(rs.getInt(2)==1);
			boolean inGrid=gridFields.containsKey(name);
			boolean inSingle=singleFields.containsKey(name);
			if(single) {
				if(inGrid)
					singleFields.put(name,gridFields.get(name));
				else
					singleFields.put(name,i);
			} else {
				if(inSingle)
					gridFields.put(name,singleFields.get(name));
				else
					gridFields.put(name,i);				
			}
			if(!(inGrid||inSingle)) {
				if(isFirst) isFirst=false;
				else buf.append(",");
				buf.append(name);
				i++;
			}
		} // while   
		if(!gridFields.containsKey("A133")) {
			buf.append(",A133");
			singleFields.put("A133",i++);
		} else
			singleFields.put("A133",gridFields.get("A133"));
		if(!gridFields.containsKey("A136")) {
			buf.append(",A136");
			singleFields.put("A136",i++);
		} else
			singleFields.put("A136",gridFields.get("A136"));
		if(!gridFields.containsKey("A139")) {
			buf.append(",A139");
			singleFields.put("A139",i++);
		} else
			singleFields.put("A139",gridFields.get("A139"));
		request.setAttribute("formFields",buf.toString());
		request.setAttribute("hashMap1",gridFields);
		request.setAttribute("hashMap2",singleFields);
	} // getFormFields

	/**
	 * Builds Ext JS fragments for the entry form from the definitions in "query": the grid column
	 * model, grid editors, the single-value form, variable declarations, the computed-field script
	 * and the condition scripts, plus region and size attributes for the page. "[label]" and
	 * "{label}" tokens in the configured scripts are rewritten to a control variable or a numeric
	 * value expression.
	 */
	public void initForm(HttpServletRequest request,HttpServletResponse response) throws Exception {
		// convertMapValue runs first so "USER.*" attributes exist before default values are
		// expanded by replaceParameters.
		convertMapValue(request);
		ResultSet rs=(ResultSet)request.getAttribute("query");
		StringBuilder colBuf=new StringBuilder();
		StringBuilder varName=new StringBuilder();
		StringBuilder varObj=new StringBuilder();
		StringBuilder formBuf=new StringBuilder();
		StringBuilder simpleBuf=new StringBuilder();
		StringBuilder funcBuf=new StringBuilder();
		HashMap<String,String> map=new HashMap<String,String>();
		String field;
		String label;
		String allowBlank;
		String align;
		String format;
		String render;
		String tag;
		String xtype="";
		StringBuilder xbuf;
		int type;
		String l;
		int width;
		// by and sy are the next y positions in the grid editor form and the single form; each
		// field adds 30, and a textarea adds 144.
		int by=5;
		int sy=35;
		int y;
		int h;
		int index=0;
		boolean isFirst=true;
		boolean simpleFirst=true;
		boolean required,single,firstEditor=true;
		// tag 为控件本身的特性
		// render 显示值的处理

		if(!StringUtil.isEmpty((String)request.getAttribute("flowQuery.F3"))) {
			String tp=(String)request.getAttribute("flowQuery.DEPT_TITLE");
			if(StringUtil.isEmpty(tp)) tp="部门";
			simpleBuf.append(",{width:140,style:\"text-align:right\",x:0,y:"+Integer.toString(sy+4)+",text:\"※ "+StringUtil.toExpress(tp)+"：\",xtype:\"label\"}");
			simpleBuf.append(",{"+
				"id:'previewDept',width:300,x:147,y:"+Integer.toString(sy)+",name:'previewDept',tpl:'<div id=\"previewDept__treeRender\"></div>'," +
				"selectedClass:'\"\"',allowBlank:false,"+
				"store:new Ext.data.SimpleStore({fields:[],data:[[]]}),resizable:true,editable:false," +
				"mode:'local',triggerAction:'all',listeners:{expand:function(control){" +
				"if(!previewDept__isRender){previewDept__tree.render('previewDept__treeRender');" +
				"previewDept__isRender=true;}if(!treeIsExpaned){previewDept__tree.getRootNode()." +
				"expand(true,false);treeIsExpaned=true;}}},xtype:'combo'}");
			request.setAttribute("hasCostBlank","true");
			sy=65;
		} else {
			request.setAttribute("hasCostBlank","false");
		}

		String styleVal=(String)request.getAttribute("getFormStyle.WB_STYLE");
		String script=(String)request.getAttribute("getFormStyle.WB_SCRIPT");
		String onOk=(String)request.getAttribute("getFormStyle.WB_ONOK");
		String func=(String)request.getAttribute("getFormStyle.WB_FUNC");
		String expf;
		String dflt;
		int style;

		varName.append("var A139__sp");

		if(StringUtil.isEmpty(styleVal))
			style=0;
		else
			style=Integer.parseInt(styleVal); // 0=自动决定 1=上下1 2=左右2

		// Query columns: 3 field, 4 label, 5 type, 6 option list, 7 default, 8 expression, 9
		// required, 10 single, 11 width.
		while(rs.next()) {
			index++;
			field=rs.getString(3);
			label=rs.getString(4);
			type=rs.getInt(5);
			l=rs.getString(6);
			dflt=rs.getString(7);
			expf=rs.getString(8);
			required=StringUtil.getStringBool(rs.getString(9));
			single=(type==8||StringUtil.getStringBool(rs.getString(10)));
			// Single fields get the "__sp" suffix, the same names getInsertFields uses in its
			// placeholders.
			if(single) field+="__sp";
			align="";
			format="";
			render="";
			tag="";
			switch(type) {
			case 1: // 短文本
				xtype="textfield";
				break;
			case 2: // 数字
				align=",align:'right'";
				format=",format:'#,##0'";
				render=",renderer:function(value){if(IsEmpty(value))return '';else return FormatNumber(value,'#,##0');}";
				xtype="numberfield";
				tag=",listeners:{change:autoCalculate},decimalPrecision:0";
				break;
			case 3: // 货币
				align=",align:'right'";
				format=",format:'#,##0.00'";
				render=",renderer:function(value){if(IsEmpty(value))return '';else return FormatNumber(value,'#,##0.00');}";
				xtype="numberfield";
				tag=",listeners:{change:autoCalculate}";
				break;
			case 4: // 日期
				render=",renderer:function(v){if(v)return v.format('Y-n-j');else return '';}";
				xtype="datefield";
				break;
			// Type 5 sets no xtype because a datefield and timefield pair is emitted for it
			// further down.
			case 5: // 日期时间
				render=",renderer:function(v){if(v)return v.format('Y-n-j H:i:s');else return '';}";
				break;
			case 6: // 大文本
				xtype="textarea";
				tag=",height:135";
				break;
			case 7: // 下拉列表
				xtype="combo";
				// The option list "{部门}" makes the combo drop down the department tree. Each such
				// field declares three variables (expanded flag, rendered flag, tree panel), and
				// the tree is rendered and expanded only on the first expand.
				if(StringUtil.isSame(l,"{部门}")) { // 选择部门时
					varName.append(","+field+"__treeExp=false");
					varName.append(","+field+"__isRender=false");
					varName.append(","+field+"__tree"+ // 树
						"=new Ext.tree.TreePanel({canPostValue:1,animate:false,rootVisible:false,"+
						"root:{id:'"+field+"__tree__root',text:'',children:deptTreeData},"+
						"id:'"+field+"__tree',border:false,autoScroll:true,"+
						"listeners:{click:function(node,event){event.stopEvent();"+field+".setValue(node.text);"+field+".collapse();}}})");

					tag=",tpl:'<div id=\"" + field + "__treeRender\"></div>',"+
						"selectedClass:'\"\"',"+
						"store:new Ext.data.SimpleStore({fields:[],data:[[]]}),resizable:true,editable:false,"+
						"mode:'local',triggerAction:'all',listeners:{expand:function(control){if(!"+field+"__isRender){"+
						field+"__tree.render('" + field + "__treeRender');"+field+"__isRender=true;}"+
						"if(!"+field+"__treeExp){"+field+"__tree.getRootNode().expand(true,false);"+field+"__treeExp=true;}}}";
				} else {
					// Any other option list, such as "a;b", becomes one-column rows through
					// getOptionList.
					tag=",store:new Ext.data.Store({autoLoad:true,"+
						"proxy:new Ext.data.PagingMemoryProxy(["+getOptionList(l)+"])," +
						"reader:new Ext.data.ArrayReader({},['text'])}),"+
						"displayField:\"text\",valueField:\"text\",editable:false,"+
						"mode:\"local\",triggerAction:\"all\"";
				}
				break;
			case 8: // 附件
				xtype="textfield";
				tag=",inputType:\"file\",style:\"height:22px;padding-top:3px\"";
				break;
			} // switch

			// 记录标签对应的控件引用，用于替换表达式
			map.put("{"+label+"}","(Ext.getCmp('"+field+"').getValue()||0)");
			map.put("["+label+"]",field);

			// A field with an expression is read-only and gets an assignment in funcBuf. An
			// expression containing "{" is formatted with '0.##'. Tokens in funcBuf are replaced
			// only after the loop, once every label is known.
			if(!StringUtil.isEmpty(expf)) { // 处理预设表达式
				tag+=",readOnly:true,style:\"background-color:#C0C0C0;background-image:none\"";
				if(expf.indexOf("{")!=-1)
					funcBuf.append(field+".setValue(FormatNumber("+expf+",'0.##'));");
				else
					funcBuf.append(field+".setValue("+expf+");");
			}
			// The configured scripts are rewritten field by field, so they only need tokens for
			// labels that exist in the query.
			script=StringUtil.replace(script,"["+label+"]",field);
			script=StringUtil.replace(script,"{"+label+"}","(Ext.getCmp('"+field+"').getValue()||0)");
			onOk=StringUtil.replace(onOk,"["+label+"]",field);
			onOk=StringUtil.replace(onOk,"{"+label+"}","(Ext.getCmp('"+field+"').getValue()||0)");
			func=StringUtil.replace(func,"["+label+"]",field);
			func=StringUtil.replace(func,"{"+label+"}","(Ext.getCmp('"+field+"').getValue()||0)");

			varName.append(","+field);
			varObj.append(field+"=Ext.getCmp(\""+field+"\");");
			if(StringUtil.isEmpty(dflt))
				dflt="";
			else {
				// A default containing "[name]" becomes "{#name#}", is expanded by
				// replaceParameters, and makes the field read-only. A date default of type 4 turns
				// into a read-only text field holding just the date part. Single fields use value
				// and grid fields use dftValue.
				if(dflt.indexOf("[")!=-1) {
					dflt=StringUtil.replace(dflt,"[","{#");
					dflt=StringUtil.replace(dflt,"]","#}");
					dflt=StringUtil.replaceParameters(request,dflt);
					tag+=",readOnly:true,style:\"background-color:#C0C0C0;background-image:none\"";
					if(type==4) {
						render="";
						xtype="textfield";
						dflt=DateUtil.getDatePart(dflt);
						tag+=",xhdDate:true";
					}
				}
				if(single)
					dflt=",value:\""+StringUtil.toExpress(dflt)+"\"";
				else
					dflt=",dftValue:\""+StringUtil.toExpress(dflt)+"\"";
			}
			width=rs.getInt(11);
			if(width==0) width=130;
			if(single) {
				if(simpleFirst) simpleFirst=false;
				// Every single-field entry is preceded by a comma, so simpleScript starts with a
				// comma whenever it is non-empty.
				simpleBuf.append(",");
				xbuf=simpleBuf;
				y=sy;
			} else {
				if(isFirst) isFirst=false;
				else {
					colBuf.append(",");
					formBuf.append(",");
				}
				if(firstEditor) {
					firstEditor=false;
					request.setAttribute("firstEditor",field);
				}
				xbuf=formBuf;
				y=by;
				// The column id uses the running index, which counts single fields too.
				colBuf.append("{id:\"col"+Integer.toString(index)+"\",sortable:false,"+
					"dataIndex:\""+field+"\",header:\""+
					StringUtil.toExpress(label)+"\",width:"+Integer.toString(width)+align+format+render+"}");
			}
			if(required) {
				label="※ "+label;
				allowBlank=",allowBlank:false";
			} else
				allowBlank="";
			if(type==5) { // 日期+时间类型
				xbuf.append("{width:140,x:0,y:"+Integer.toString(y+4)+",style:\"text-align:right\",text:\""+StringUtil.toExpress(label)+"：\",xtype:\"label\"}" +
				",{id:\""+field+"\",width:170,x:147,y:"+Integer.toString(y)+",name:\""+field+"\",timeControl:\""+field+"__time\""+
				allowBlank+",xtype:\"datefield\"}"+
				",{id:\""+field+"__time\",width:128,x:319,y:"+Integer.toString(y)+",name:\""+field+"__time\""+
				allowBlank+",xtype:\"timefield\"}");
			} else {
				h=y+4;
				xbuf.append("{width:140,style:\"text-align:right\",x:0,y:"+Integer.toString(h)+",text:\""+StringUtil.toExpress(label)+"：\",xtype:\"label\"}" +
					",{id:\""+field+"\",width:300,x:147,y:"+Integer.toString(y)+",name:\""+field+"\",xtype:\""+xtype+"\""+
					dflt+allowBlank+tag+"}");
			}
			if((type==4||type==5)&&single) // 日期型的处理，单值时增加隐藏域
				xbuf.append(",{id:\""+field+"__hd\",name:\""+field+"__hd\",xtype:\"hidden\"}");
			if(single) {
				if(type==6)
					sy+=144;
				else
					sy+=30;
			} else {
				if(type==6)
					by+=144;
				else
					by+=30;
			}
		} // while

		request.setAttribute("columnScript",colBuf.toString());
		request.setAttribute("formScript",formBuf.toString());
		request.setAttribute("simpleScript",simpleBuf.toString());
		// "[标题]" maps to A139__sp, which varName declares first.
		script=StringUtil.replace(script,"[标题]","A139__sp");
		onOk=StringUtil.replace(onOk,"[标题]","A139__sp");
		func=StringUtil.replace(func,"[标题]","A139__sp");
		request.setAttribute("verifyScript",script);
		request.setAttribute("onOkScript",onOk);
		request.setAttribute("userFunc",func);

		varName.append(";");
		request.setAttribute("varName",varName);
		varObj.append("A139=Ext.getCmp(\"A139\");");
		request.setAttribute("varObj",varObj);

		by+=80; // 普通模式的表单高度
		if(by>450) by=450;
		if(by<120) by=120;
		request.setAttribute("formHeight",Integer.toString(by));
		setReportScript(request);

		boolean hasReport=!StringUtil.isEmpty((String)request.getAttribute("rptGridScript"));
		// isFirst still true means no grid fields were defined.
		if(isFirst&&!hasReport) { // 区域全部为空，隐藏中间区域
			request.setAttribute("centerHidden","true");
			request.setAttribute("centerRegion","south");
			request.setAttribute("northRegion","center");
			request.setAttribute("simpleFormRegion","west");
			request.setAttribute("infoRegion","center");
		} else {
			request.setAttribute("centerRegion","center");
			// Automatic style picks 2 when the single form is taller than 250, otherwise 1.
			// Example: ten ordinary single fields give sy 35+300=335, so style 2, and sy becomes
			// 345, within the 350 cap.
			if(style==0) { // 自动决定样式
				if(sy>250) {
					style=2;
				} else
					style=1;
			}
			if(style==1)
				sy+=35;
			else
				sy+=10;
			if(sy>350) sy=350;
			if(sy<120) sy=120;

			request.setAttribute("infoRegion","center");
			request.setAttribute("infoVisible","true");

			if(isFirst) { // 无 Grid
				request.setAttribute("gridRegion","north");
				request.setAttribute("gridHidden","true");
				request.setAttribute("reportRegion","center");
			} else {
				request.setAttribute("gridRegion","center");
				if(hasReport) {
					request.setAttribute("reportSplit","true");
					if(style==2) {
						request.setAttribute("reportHeight","200");
						request.setAttribute("reportRegion","south");
					} else {
						request.setAttribute("reportRegion","east");
						request.setAttribute("reportWidth","420");
					}
				} else {
					request.setAttribute("reportRegion","south");
					request.setAttribute("reportHidden","true");
				} // if
			} // if

			if(style==2) {
				request.setAttribute("northRegion","west");
				request.setAttribute("northWidth","490");
				request.setAttribute("simpleFormRegion","north");
				request.setAttribute("simpleFormHeight",Integer.toString(sy));
			} else {
				request.setAttribute("northRegion","north");
				request.setAttribute("northHeight",Integer.toString(sy));
				request.setAttribute("simpleFormRegion","west");
			}
		}

		String wbMemo=(String)request.getAttribute("getFormStyle.WB_MEMO");
		// With no memo, the single form takes the center region and the info region is hidden.
		if(StringUtil.isEmpty(wbMemo)) {
			request.setAttribute("simpleFormRegion","center");
			request.setAttribute("infoRegion","south");
			request.setAttribute("infoHidden","true");
		} else
			request.setAttribute("getFormStyle.WB_MEMO","<p>"+StringUtil.toHTML(wbMemo)+"</p>");

		// 将字段标签替换成实际的表达式
		expf=funcBuf.toString();

		Set<Map.Entry<String,String>> es=map.entrySet();
		Iterator<Map.Entry<String,String>> iter=es.iterator();
		// toString is called directly on USER_LIST and WB_DO, so both attributes must be present.
		String smExpress=request.getAttribute("flowQuery.USER_LIST").toString();
		String smDoexp=request.getAttribute("flowQuery.WB_DO").toString();
		String k,v;

		if(StringUtil.isEmpty(smExpress)||StringUtil.isEqual(smExpress,"[]"))
			smExpress="";

		if(!StringUtil.isEmpty(smExpress))
			smExpress=getFlowCondition(smExpress,"smExpress");
		if(StringUtil.isEmpty(smDoexp)||StringUtil.isEqual(smDoexp,"[]"))
			smDoexp="";
		else
			request.setAttribute("hiddenJb","true");
		if(!StringUtil.isEmpty(smDoexp))
			smDoexp=getFlowCondition(smDoexp,"smDoexp");
		// Label tokens are replaced in the computed-field script and in both condition scripts.
		while(iter.hasNext()) {
			Map.Entry<String,String> e=iter.next();
			k=e.getKey();
			v=e.getValue();
			expf=StringUtil.replace(expf,k,v);
			smExpress=StringUtil.replace(smExpress,k,v);
			smDoexp=StringUtil.replace(smDoexp,k,v);
		}
		request.setAttribute("condiScript1",smExpress);
		request.setAttribute("condiScript2",smDoexp);
		request.setAttribute("funcScript",expf);
	} // initForm

	/**
	 * Emits key.setValue(...), concatenating '1' or '0' per rule, where an empty condition counts
	 * as '1'. Example: rules "" and "x>1" give "key.setValue('1'+((x>1)?'1':'0'));", producing
	 * "11" or "10". That is one character per rule, the form getDoUsers checks by index.
	 */
	private String getFlowCondition(String express,String key) throws Exception {
		JSONArray array=new JSONArray(express);
		StringBuilder buf=new StringBuilder();
		int i,j;
		j=array.length();
		buf.append(key+".setValue(");
		for(i=0;i<j;i++) {
			if(i>0) buf.append("+");
			JSONObject obj=array.getJSONObject(i);
			String smExpress=obj.getString("smExpress");
			if(StringUtil.isEmpty(smExpress))
				buf.append("'1'");
			else
				buf.append("(("+smExpress+")?'1':'0')");
		} // i  
		buf.append(");");
		return buf.toString();
	} // getFlowCondition

	private void setReportScript(HttpServletRequest request) throws Exception {
		String s=DbUtil.getDataArray((ResultSet)request.getAttribute("reportQuery"),true);
		// The first and last characters of the DbUtil.getDataArray text are dropped; initForm
		// treats an empty remainder as having no report.
		request.setAttribute("rptGridScript",s.subSequence(1,s.length()-1));
	} // setReportScript

	/**
	 * Turns "a;b;c" into "['a'],['b'],['c']", the row array used as the combo's local data.
	 */
	private String getOptionList(String s) {
		String[] l=StringUtil.split(s,";");
		return "['"+StringUtil.joinArray(l,"'],['")+"']";
	} // getOptionList
}
