/*
 * Stand-in for FusionCharts, a Flash chart renderer that no package registry serves here. It holds
 * the calls that ExtChart emits and shows the chart as a plain box: the caption, then a bar per
 * <set label="..." value="..."/> of the chart XML. show() draws into the element whose id is the
 * chart id followed by "c" (ExtChart's "name__idc"). It is not FusionCharts.
 */
function FusionCharts(swf, id, width, height, debug, registerWithJS, bgColor, scaleMode) {
	this.swf = swf;
	this.id = id;
	this.width = width;
	this.height = height;
	this.bgColor = bgColor;
	this.xml = "<chart/>";
}
FusionCharts.prototype.setDataXML = function(xml) {
	this.xml = xml;
};
FusionCharts.prototype.setTransparent = function(transparent) {
	this.transparent = transparent;
};
FusionCharts.prototype.show = function() {
	var box = document.getElementById(this.id + "c"), chart = new DOMParser().parseFromString(this.xml, "text/xml").documentElement;
	var sets = chart.getElementsByTagName("set"), max = 0, i, html = "<div class='chart-caption'>" + (chart.getAttribute("caption") || "") + "</div>";
	for (i = 0; i < sets.length; i++)
		max = Math.max(max, parseFloat(sets[i].getAttribute("value")) || 0);
	for (i = 0; i < sets.length; i++) {
		var value = parseFloat(sets[i].getAttribute("value")) || 0;
		html += "<div>" + sets[i].getAttribute("label") + " <span class='chart-bar' style='width:" + (max ? Math.round(200 * value / max) : 0) + "px'></span> " + value + "</div>";
	}
	box.innerHTML = html;
	box.style.width = typeof this.width == "number" ? this.width + "px" : this.width;
	box.style.background = this.transparent ? "transparent" : this.bgColor || "#fff";
};
