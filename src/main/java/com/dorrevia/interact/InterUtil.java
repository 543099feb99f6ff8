/*
 * Small shared request handlers. Each reads parameters or request attributes and stores its result
 * as a request attribute, except getBBSReply, which prints an HTML page of a post and its replies
 * directly to the response. The SQL fragments refer to request values through brace placeholders
 * instead of embedding them.
 */
package com.dorrevia.interact;

import com.dorrevia.utils.DateUtil;
import com.dorrevia.utils.DbUtil;
import com.dorrevia.utils.StringUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 常用的交互方法
 */
public class InterUtil {
	public void compareEqual(HttpServletRequest request,HttpServletResponse response)
	throws Exception{
		// Only sets _compareResult when the values are equal; on a mismatch the attribute keeps
		// whatever value it already had.
		if(StringUtil.isEqual(StringUtil.fetchString(request,"_leftValue"),StringUtil.fetchString(request,"_rightValue")))request.setAttribute("_compareResult","_true");
	}

	public void setDateWhereSql(HttpServletRequest request,HttpServletResponse response)
	throws Exception{
		String sql;
		// Both dates are required, and with either missing no date filter is applied. The end date
		// is exclusive.
		if(StringUtil.isEmpty(StringUtil.fetchString(request,"startDate"))||StringUtil.isEmpty(StringUtil.fetchString(request,"endDate")))sql="";
		else sql=" and WB_DATE >= {?timestamp.startDate?} and WB_DATE < {?timestamp.endDate?}";
		request.setAttribute("whereSql",sql);
	}

	public void setCurrentYear(HttpServletRequest request,HttpServletResponse response)
	throws Exception{
		String s=request.getParameter("startDate");
		String e=request.getParameter("endDate");
		Date d=new Date();
		// Defaults apply only when a parameter is absent entirely; the range then runs from one
		// year back to today.
		if(s==null||e==null){
			request.setAttribute("startDate",DateUtil.formatStdDate(DateUtil.incYear(d,-1)));
			request.setAttribute("endDate",DateUtil.formatStdDate(d));
		}
	}

	public void setPicSql(HttpServletRequest request,HttpServletResponse response)
	throws Exception{
		// The PIC assignment is included when the delete flag is true or a PIC attribute exists;
		// otherwise the fragment is empty and PIC is not assigned.
		if(StringUtil.getStringBool(StringUtil.fetchString(request,"delPicFlag"))||(request.getAttribute("PIC")!=null))request.setAttribute("picSql",",PIC={?blob.PIC?}");
		else request.setAttribute("picSql","");
	}

	public void getBBSReply(HttpServletRequest request,HttpServletResponse response)
	throws Exception{
		ResultSet ds=(ResultSet)request.getAttribute("content");
		ResultSet rs=(ResultSet)request.getAttribute("reply");
		StringBuilder express=new StringBuilder();
		ResultSetMetaData meta=rs.getMetaData();
		ResultSetMetaData dm=ds.getMetaData();
		String us,dt;
		int k=0,j,i;
		express.append("<html><head><meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\"><link rel=\"stylesheet\" href=\"dorrevia/css/wbstyle.css\" type=\"text/css\"><script type=\"text/javascript\" src=\"dorrevia/script/wbutil.js\"></script></head><body style=\"padding:0 20 0 20;line-height:1.6;background-image:url(dorrevia/images/ptdb.gif)\" class=\"sys_normal\">");
		// The post's first two columns are shown escaped as a header; column 3 is written as is.
		if(ds.next()){
			express.append("<p><b>发帖人");
			for(i=0;i<2;i++){
				express.append("&nbsp;&nbsp;");
				express.append(StringUtil.toHTML(DbUtil.getFieldValue(ds,dm,i+1,false)));
			}
			express.append("</b></p><p>");
			express.append(ds.getString(3));
			express.append("</p>");
		}
		j=meta.getColumnCount();
		// Replies are numbered from 1. Columns 1 and 2 supply the escaped author and date, which
		// also feed that reply's delete link, and the last column is written as is.
		while(rs.next()){
			k++;
			express.append("<hr size='1' noshade='noshade' style='border:1px #cccccc dotted;'>");
			express.append("<p><b>"+Integer.toString(k)+"#&nbsp;&nbsp;");
			us=StringUtil.toHTML(DbUtil.getFieldValue(rs,meta,1,false));
			dt=StringUtil.toHTML(DbUtil.getFieldValue(rs,meta,2,false));
			express.append(us);
			express.append("&nbsp;&nbsp;");
			express.append(dt);
			express.append("</b>&nbsp;&nbsp;<span class='link_void'><a id='axl"+Integer.toString(k)+"' href='javascript:window.parent.deletePost(\""+us+"\",\""+dt+"\","+Integer.toString(k)+")'>删除</a></span></p><p>");
			express.append(rs.getString(j));
			express.append("</p>");
		}
		express.append("</body></html>");
		response.getWriter().print(express.toString());
	}

	public void getDateItemList(HttpServletRequest request,HttpServletResponse response)
	throws Exception{
		ResultSet rs=(ResultSet)request.getAttribute("dateItemQuery");
		StringBuilder buf=new StringBuilder();
		Date dt;
		String firstDate="";
		boolean isFirst=true;
		while(rs.next()){
			dt=rs.getTimestamp(1);
			// The first date is kept separately in firstDateItem. The list is a comma-joined
			// series of single-element arrays, such as ["d1"],["d2"].
			if(isFirst){
				firstDate=DateUtil.formatStdDate(dt);
				isFirst=false;
			}else buf.append(",");
			buf.append("[\"");
			buf.append(DateUtil.formatStdDate(dt));
			buf.append("\"]");
		}
		request.setAttribute("dateItemList",buf.toString());
		request.setAttribute("firstDateItem",firstDate);
	}
}
