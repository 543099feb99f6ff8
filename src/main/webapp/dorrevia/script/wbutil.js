// The platform's client helpers that generated scripts call.

// Fills the select of that id with one option per text; values gives the option values (the texts
// when it is null). sorted orders the options by text.
function AddSimpleOptions(id, texts, values, sorted) {
	var select = document.getElementById(id), items = [], i;
	for (i = 0; i < texts.length; i++)
		items.push({text: texts[i], value: values ? values[i] : texts[i]});
	if (sorted)
		items.sort(function(a, b) {
			return String(a.text).localeCompare(String(b.text));
		});
	for (i = 0; i < items.length; i++)
		select.options.add(new Option(items[i].text, items[i].value));
}

// True for undefined, null and "".
function IsEmpty(value) {
	return value === undefined || value === null || value === "";
}

// Formats a number by a pattern such as "#,##0.00", "#,##0" or "0.##": a "," groups the thousands;
// after the ".", each "0" is a decimal always shown and each "#" one shown when it is not zero.
function FormatNumber(value, format) {
	var number = parseFloat(value);
	if (isNaN(number))
		return "";
	var pos = format.indexOf("."), decimals = pos == -1 ? "" : format.substring(pos + 1);
	var least = decimals.replace(/#/g, "").length, text = number.toFixed(decimals.length);
	if (decimals.length > least)
		text = text.replace(new RegExp("0{0," + (decimals.length - least) + "}$"), "").replace(/\.$/, "");
	if (format.indexOf(",") != -1) {
		var parts = text.split(".");
		parts[0] = parts[0].replace(/\B(?=(\d{3})+(?!\d))/g, ",");
		text = parts.join(".");
	}
	return text;
}
