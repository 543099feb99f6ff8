/*
 * Lists the INBOX of a configured mail account as a paged JSON-like object with total and row
 * entries. Host, user, password, protocol and sort preference are read from request attributes.
 * getMailList opens the store and slices the messages by start and limit. For each message it uses
 * getFrom for the sender text and, on imap or imaps, isNewMail for the unread flag.
 */
package com.dorrevia.interact;

import com.dorrevia.utils.DateUtil;
import com.dorrevia.utils.StringUtil;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 邮箱提醒
 */
public class MailBox {
	public void getMailList(HttpServletRequest request,HttpServletResponse response)
	throws Exception{
		// Without a receive host or a user, no server is contacted and an empty result is printed.
		if(StringUtil.isEmpty((String)request.getAttribute("mail.MAIL_RECEIVE"))||StringUtil.isEmpty((String)request.getAttribute("mail.MAIL_USER"))){
			response.getWriter().print("{total:0,row:[]}");
			return;
		}
		Properties props = new Properties();
		Session session = Session.getInstance(props,null);
		String type=(String)request.getAttribute("mail.MAIL_TYPE");
		Store store = session.getStore(type);
		store.connect((String)request.getAttribute("mail.MAIL_RECEIVE"),(String)request.getAttribute("mail.MAIL_USER"),(String)request.getAttribute("mail.MAIL_PWD"));
		Folder folder=store.getFolder("INBOX");
		try{
			folder.open(Folder.READ_ONLY);
			StringBuilder buf=new StringBuilder();
			// Descending order comes from a MAIL_DESC setting of 2, or from a client sort request
			// with dir DESC.
			boolean isFirst=true,desc=StringUtil.isEqual((String)request.getAttribute("mail.MAIL_DESC"),"2")||(request.getParameter("sort")!=null&&request.getParameter("dir")!=null&&StringUtil.isSame(request.getParameter("dir"),"DESC"));
			int startValue,limitValue;
			String start=StringUtil.fetchString(request,"start");
			if(start==null)startValue=0;else startValue=Integer.parseInt(start);
			String limit=StringUtil.fetchString(request,"limit");
			// Without a limit the page runs to the end; MAX_VALUE minus start keeps start+limit
			// from overflowing. end is then clamped to the message count, so start 20, limit 10
			// and 25 messages give indexes 20 to 24.
			if(limit==null)limitValue=Integer.MAX_VALUE-startValue;else limitValue=Integer.parseInt(limit);
			int end=startValue+limitValue;
			Message msg,msgs[]=folder.getMessages();
			int i,j=msgs.length;
			if(end>j)end=j;
			buf.append("{total:");
			buf.append(j);
			buf.append(",row:[");
			for(i=startValue;i<end;i++){
				if(isFirst)isFirst=false;
				else buf.append(",");
				// Descending order reads from the back: with 25 messages, index 0 maps to
				// msgs[24].
				if(desc)msg=msgs[j-i-1];
				else msg=msgs[i];
				buf.append("{from:\"");
				String[] froms=getFrom(msg);
				buf.append(StringUtil.toExpress(froms[0]));
				buf.append("\",subject:\"");
				buf.append(StringUtil.toExpress(msg.getSubject()));
				buf.append("\",sentDate:\"");
				buf.append(DateUtil.dateToString(msg.getSentDate()));
				buf.append("\",fromAll:\"");
				buf.append(StringUtil.toExpress(froms[1]));
				buf.append("\",isNew:");
				// The unread flag is checked only for imap and imaps; every other protocol reports
				// isNew as 0.
				if(!StringUtil.isSame(type,"imap")&&!StringUtil.isSame(type,"imaps"))buf.append("0");
				else buf.append(isNewMail(msg));
				buf.append("}");
			}
			buf.append("]}");
			response.getWriter().print(buf.toString());
		}finally{
			// Closes without expunging, and the store is closed even if listing failed.
			if(folder.isOpen())folder.close(false);
			store.close();
		}
	}

	/**
	 * Returns 1 unless the SEEN system flag is set.
	 */
	private int isNewMail(Message msg) throws Exception{
		Flags.Flag[] flags = msg.getFlags().getSystemFlags();
		for (Flags.Flag flag : flags) {
			if (flag == Flags.Flag.SEEN) {
				return 0;
			}
		}
		return 1;
	}

	/**
	 * Returns a display name and a full form: the personal name and name<address>, or the address
	 * twice when no personal name exists. Both are empty when the message has no sender.
	 */
	private String[] getFrom(Message msg) throws Exception{
		String[] result=new String[2];
		InternetAddress[] address = (InternetAddress[]) msg.getFrom();
		if(address==null||address.length==0){
			result[0]="";result[1]="";
			return result;
		}
		String from = address[0].getAddress();
		String personal = address[0].getPersonal();
		if(from==null)
		from = "";
		if(StringUtil.isEmpty(personal)){
			result[0]=from;
			result[1]=from;
		}else{
			result[0]=personal;
			result[1]=personal+"<" + from + ">";
		}
		return result;
	}
}
