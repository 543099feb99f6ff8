/*
 * Request handlers for salary pages that read result sets and parameters from request attributes
 * and write back SQL fragments, field lists, HTML or ExtJS script text, either as request
 * attributes or straight to the response. getSalaryFields turns a query's column-2 values into a
 * comma list, which getSalaryTotalField and importData both rely on. getSalaryPreviewSql falls
 * through to getSalaryWhereSql to build the filter clause. getSalaryHtml renders one table per
 * data row, and initSalary builds the grid column, form and auto-calculate scripts. Each handler
 * expects its named attributes (query, keyQuery, dataQuery and sys.* values) to be set before it
 * runs.
 */
package com.dorrevia.interact;

import com.dorrevia.utils.DateUtil;
import com.dorrevia.utils.DbUtil;
import com.dorrevia.utils.FileUtil;
import com.dorrevia.utils.JsonUtil;
import com.dorrevia.utils.StringUtil;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 人力资源
 */
public class HrAdmin {
	public void getSalaryTotalField(HttpServletRequest request,HttpServletResponse response)
	throws Exception{
		// keyQuery must yield at least two rows, or the method throws. The first row supplies the
		// field for value and realLabel, and the second the field for value1 and minusLabel;
		// column 2 holds the field name and column 3 its label.
		ResultSet rs=(ResultSet)request.getAttribute("keyQuery");
		StringBuilder buf=new StringBuilder();
		if(!rs.next())throw new Exception("工资项中的扣发合计和实发工资必须指定。");
		request.setAttribute("realLabel",rs.getString(3));
		String s="avg(a."+rs.getString(2)+")";
		buf.append(s+" as \"value\",");
		if(!rs.next())throw new Exception("工资项中的扣发合计和实发工资必须指定。");
		request.setAttribute("minusLabel",rs.getString(3));
		String t="avg(a."+rs.getString(2)+")";
		buf.append(t+"as \"value1\"");
		request.setAttribute("totalFields",buf.toString());
		// The ordering expression is the sum of both averages, so fields NET and DED give
		// avg(a.NET)+avg(a.DED).
		request.setAttribute("totalOrderFields",s+"+"+t);
		// Runs on the same request, so salaryFields is built from the query attribute, not from
		// keyQuery.
		this.getSalaryFields(request,response);
	}

	public void getSalaryHtml(HttpServletRequest request,HttpServletResponse response)
	throws Exception{
		// Each query row describes one salary item: column 3 is its label, and column 6 marks it
		// bold unless that value is "0".
		ResultSet rd=(ResultSet)request.getAttribute("query");
		ArrayList<String> label=new ArrayList<String>();
		ArrayList<Boolean> type=new ArrayList<Boolean>();
		int j=0;
		boolean isFirst=true;
		if(rd.first())
		do{
			j++;
			label.add(rd.getString(3));
			type.add(!StringUtil.isEqual(rd.getString(6),"0"));
		}while(rd.next());
		// j becomes the number of rows per table: four fixed leading rows plus one per salary
		// item. For example, 5 items give 9 rows, filled from dataQuery columns 1 to 9.
		j+=4;
		ResultSet rs=(ResultSet)request.getAttribute("dataQuery");
		StringBuilder buf=new StringBuilder();
		String[] lbls=new String[j];Boolean[] bls=new Boolean[j];
		lbls[0]="日期";lbls[1]="员工编号";lbls[2]="姓名";lbls[3]="部门";
		bls[0]=false;bls[1]=false;bls[2]=false;bls[3]=false;
		int k=4;
		for(String s:label){
			lbls[k++]=s;
		}
		k=4;
		for(Boolean b:type){
			bls[k++]=b;
		}
		// Every data row after the first is preceded by a non-printing separator and a page-break
		// div, so each row prints on its own page.
		while(rs.next()){
			if(isFirst)isFirst=false;
			else buf.append("<div class='noprint'><br><hr size='1' noshade='noshade' style='border:1px #cccccc dotted;'><br></div><div class='nextpage'></div>");
			buf.append("<table width='460' cellpadding='0' class='sys_normal' cellspacing='0'>");
			for(int i=0;i<j;i++){
				buf.append("<tr>");
				buf.append("<td height='22' width='150'>");
				if(bls[i])buf.append("<b>");
				buf.append(StringUtil.toHTML(lbls[i]));
				if(bls[i])buf.append("</b>");
				buf.append("</td>");
				// Rows past the fourth are amounts, right aligned and formatted with two decimals.
				// Column 1 is a timestamp shown as a date, and columns 2 to 4 are escaped text.
				if(i>3){
					buf.append("<td align='right'>");
					if(bls[i])buf.append("<b>");
					buf.append(StringUtil.formatFloat(rs.getString(i+1),"#,##0.00"));
					if(bls[i])buf.append("</b>");
					buf.append("</td>");
				}else{
					buf.append("<td>");
					if(i==0)buf.append(StringUtil.toHTML(DateUtil.formatStdDate(rs.getTimestamp(i+1))));
					else buf.append(StringUtil.toHTML(rs.getString(i+1)));
					buf.append("</td>");
				}
				buf.append("</tr>");
			}
			buf.append("</table>");
		}
		response.getWriter().print(buf.toString());
	}

	public void getSalaryPreviewSql(HttpServletRequest request,HttpServletResponse response)
	throws Exception{
		// An explicit code list takes precedence and skips the user and JSON filters; the list is
		// substituted through the codeList placeholder.
		if(!StringUtil.isEmpty(request.getParameter("codeList")))request.setAttribute("whereSql"," and a.CODE in ({#codeList#})");
		else{
			if(!StringUtil.isEmpty(request.getParameter("userCombo")))request.setAttribute("findUserCombo",request.getParameter("userCombo"));
			String json=request.getParameter("jsonCondi");
			if(!StringUtil.isEmpty(json))JsonUtil.jsonToRequest(json,request);
			this.getSalaryWhereSql(request,response);
		}
	}

	public void getSalaryWhereSql(HttpServletRequest request,HttpServletResponse response)
	throws Exception{
		String sql;
		String user=StringUtil.fetchString(request,"findUserCombo");
		String dbType=request.getAttribute("sys.dbType").toString();
		// A user search wins over the column filter. The value is wrapped in % for a substring
		// match against name(code), with concatenation written per database: || for oracle, concat
		// for mysql and + otherwise.
		if(!StringUtil.isEmpty(user)){
			request.setAttribute("fucValue","%"+StringUtil.fetchString(request,"findUserCombo")+"%");
			if(StringUtil.isSame(dbType,"oracle"))sql=" and b.REAL_NAME||'('||b.CODE||')' like {?fucValue?}";
			else if(StringUtil.isSame(dbType,"mysql"))sql=" and concat(b.REAL_NAME,'(',b.CODE,')') like {?fucValue?}";
			else sql=" and b.REAL_NAME+'('+b.CODE+')' like {?fucValue?}";
		}else if(StringUtil.fetchString(request,"cb__9999")!=null){
			// The generic filter is built from the emptyTable result set only when fetchString
			// returns non-null for cb__9999. A non-empty result is wrapped in parentheses and
			// ANDed on.
			sql=DbUtil.getFilterSql(request,(ResultSet)request.getAttribute("emptyTable"),"CODE=a",false);
			if(!StringUtil.isEmpty(sql))sql=" and ("+sql+")";
		}else sql="";
		request.setAttribute("whereSql",sql);
	}

	public void importData(HttpServletRequest request,HttpServletResponse response)
	throws Exception{
		// salaryFields must be computed first because it names the imported columns. With fields
		// BASE,BONUS the column list becomes WB_DATE,CODE,BASE,BONUS,SCOPE.
		this.getSalaryFields(request,response);
		String jndi=request.getAttribute("sys.jndi").toString();
		InputStream data=(InputStream)request.getAttribute("importFile");
		String fileName=request.getAttribute("importFile__file").toString();
		Connection conn=DbUtil.getConnection(jndi);
		// A single-element values array carrying sys.scope, passed to both import calls alongside
		// the column list that ends in SCOPE.
		String[] values=new String[]{request.getAttribute("sys.scope").toString()};
		try{
			// Files whose extension matches xls go through the Excel importer. Anything else is
			// read as text using sys.charset and the request's separator.
			if(StringUtil.isSame(FileUtil.extractFileExt(fileName),"xls")){
				DbUtil.importExcelStream(conn,"WB_SALARY",data,0,"WB_DATE,CODE,"+request.getAttribute("salaryFields").toString()+",SCOPE",values,null,null,-1);
			}else DbUtil.importTxtStream(conn,"WB_SALARY",data,request.getAttribute("sys.charset").toString(),"WB_DATE,CODE,"+request.getAttribute("salaryFields").toString()+",SCOPE",values,null,null,-1,StringUtil.getSeparator(request));
		}finally{
			// The connection is closed even when the import throws.
			conn.close();
		}
	}

	public void getSalaryFields(HttpServletRequest request,HttpServletResponse response)
	throws Exception{
		ResultSet rs=(ResultSet)request.getAttribute("query");
		StringBuilder buf=new StringBuilder();
		boolean isFirst=true;
		// Column 2 of each query row is a field name; an empty query yields an empty string.
		while(rs.next()){
			if(isFirst)isFirst=false;
			else buf.append(",");
			buf.append(rs.getString(2));
		}
		request.setAttribute("salaryFields",buf.toString());
	}

	public void initSalary(HttpServletRequest request,HttpServletResponse response)
	throws Exception{
		Date d=new Date();
		int y=65;
		request.setAttribute("initEnd",DateUtil.formatStdDate(d));
		// The default range runs from the day after the same date last month through today, so 15
		// March gives 16 February to 15 March.
		request.setAttribute("initStart",DateUtil.formatStdDate(DateUtil.incDay(DateUtil.incMonth(d,-1),1L)));
		ResultSet rs=(ResultSet)request.getAttribute("query");
		StringBuilder buf=new StringBuilder(),formBuf=new StringBuilder(),varBuf=new StringBuilder(),funcBuf=new StringBuilder();
		String t,l,v,xt,f,tp,totalFunc=null;
		boolean isHidden;
		varBuf.append("var tp");
		// For each salary item, column 2 is the field id, 3 the label, 4 a default value, 5 a
		// formula and 6 a type code.
		while(rs.next()){
			t=rs.getString(2);
			l=rs.getString(3);
			v=rs.getString(4);
			f=rs.getString(5);
			tp=rs.getString(6);
			// Items with a formula become hidden fields recomputed by the generated script. The
			// first formula item with type 3 is held back and appended after all the others, so it
			// runs last and sees their results.
			if(!StringUtil.isEmpty(f)){
				varBuf.append(","+t);
				String tmp="tp=Ext.getCmp('"+t+"');"+t+"="+f+";tp.setValue(FormatNumber("+t+",'0.##'));";
				if(totalFunc==null&&StringUtil.isEqual(tp,"3"))totalFunc=tmp;
				else funcBuf.append(tmp);
				xt="hidden";
				isHidden=true;
			}else{
				xt="numberfield";
				// Plain items are number fields read into a script variable, falling back to 0
				// when empty.
				varBuf.append(","+t+"=Ext.getCmp('"+t+"').getValue()||0");
				isHidden=false;
			}
			if(StringUtil.isEmpty(v))v="";
			else v=",dftValue:"+v;
			buf.append(",{id:\"column"+t+"\",sortable:true,dataIndex:\""+t+"\",header:\"");
			buf.append(l);
			buf.append("\",width:80,align:'right',format:'#,##0.00',renderer:function(value,matadata,record,rowIndex,colIndex,store){");
			buf.append("if(IsEmpty(value))return '';else return FormatNumber(value,'#,##0.00');}}");
			// Only visible fields get a label and advance the layout. y starts at 65 and grows by
			// 30, with labels 4 lower, so the second visible field sits at 95 with its label at
			// 99.
			if(!isHidden)formBuf.append(",{width:140,style:\"text-align:right\",x:0,y:"+Integer.toString(y+4)+",text:\""+StringUtil.toExpress(l)+"：\",xtype:\"label\"}");
			formBuf.append(",{id:\""+t+"\",width:300,x:147,y:"+Integer.toString(y)+",name:\""+t+"\",xtype:\""+xt+"\""+v+",listeners:{change:autoCalculate}}");
			if(!isHidden)y+=30;
		}
		// The script first declares tp and every item variable, then runs the formula assignments,
		// then the held-back type-3 formula.
		varBuf.append(";");
		varBuf.append(funcBuf);
		if(totalFunc!=null)varBuf.append(totalFunc);
		request.setAttribute("columnScript",buf.toString());
		request.setAttribute("formScript",formBuf.toString());
		request.setAttribute("funcScript",varBuf.toString());
	}
}
