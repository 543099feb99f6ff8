/*
 * Stand-in for Ext JS 2/3, a renderer that no package registry serves here. It holds only the
 * constructors and calls that the platform's controls and wbutil.js emit, and each builds the
 * plainest DOM element that shows the control: a div panel, a form, a fieldset, a button, a label,
 * an input, a textarea, a checkbox. It is not Ext JS.
 */
var Ext = (function() {
	var cmps = {}, seq = 0, xtypes = {};

	function size(value) {
		return typeof value == "number" ? value + "px" : value;
	}

	function Component(config) {
		if (config)
			this.init(config);
	}
	Component.prototype = {
		tag: "div",
		init: function(c) {
			var el = this.el = document.createElement(this.tag);
			this.initialConfig = c;
			this.id = c.id || "ext-gen" + (++seq);
			el.id = this.id;
			if (c.style)
				el.style.cssText = c.style;
			if (c.cls)
				el.className = c.cls;
			if (c.width)
				el.style.width = size(c.width);
			if (c.height)
				el.style.height = size(c.height);
			if (c.x !== undefined || c.y !== undefined) {
				el.style.position = "absolute";
				el.style.left = size(c.x || 0);
				el.style.top = size(c.y || 0);
			}
			if (c.hidden)
				el.style.display = "none";
			cmps[this.id] = this;
			this.build(c);
			if (c.renderTo)
				this.render(c.renderTo);
		},
		build: function(c) {
		},
		render: function(target) {
			(typeof target == "string" ? document.getElementById(target) : target).appendChild(this.el);
		},
		show: function() {
			this.el.style.display = "";
		},
		hide: function() {
			this.el.style.display = "none";
		},
		fire: function(name, args) {
			var l = this.initialConfig.listeners;
			if (l && l[name])
				l[name].apply(this, [this].concat(args || []));
		}
	};

	function define(xtype, parent, members) {
		var cls = function(config) {
			Component.call(this, config);
		};
		cls.prototype = new parent();
		for (var k in members)
			cls.prototype[k] = members[k];
		xtypes[xtype] = cls;
		return cls;
	}

	function create(item) {
		return item instanceof Component ? item : new xtypes[item.xtype || "panel"](item);
	}

	var Panel = define("panel", Component, {
		build: function(c) {
			if (c.title) {
				var head = document.createElement(this.tag == "fieldset" ? "legend" : "div");
				head.className = "x-panel-header";
				head.appendChild(document.createTextNode(c.title));
				this.el.appendChild(head);
			}
			var body = this.body = document.createElement("div");
			body.className = "x-panel-body";
			body.style.position = "relative";
			if (c.bodyStyle)
				body.style.cssText += ";" + c.bodyStyle;
			if (c.border === false)
				this.el.style.border = "none";
			this.el.appendChild(body);
			if (c.html)
				body.innerHTML = c.html;
			if (c.contentEl) {
				var content = document.getElementById(c.contentEl);
				content.className = content.className.replace("x-hidden", "");
				body.appendChild(content);
			}
			this.items = [];
			for (var i = 0; c.items && i < c.items.length; i++) {
				var cmp = create(c.items[i]);
				this.items.push(cmp);
				body.appendChild(cmp.el);
			}
		}
	});

	var Field = define("field", Component, {
		inputTag: "input",
		inputType: "text",
		build: function(c) {
			var me = this, input = this.input = document.createElement(this.inputTag);
			if (this.inputTag == "input")
				input.type = c.inputType || this.inputType;
			input.name = c.name || this.id;
			input.id = this.id + "__input";
			if (c.fieldLabel && !c.hideLabel) {
				var label = document.createElement("label");
				label.htmlFor = input.id;
				label.appendChild(document.createTextNode(c.fieldLabel + (c.labelSeparator === undefined ? ":" : c.labelSeparator)));
				this.el.appendChild(label);
			}
			this.el.appendChild(input);
			if (c.value !== undefined)
				this.setValue(c.value);
			if (c.readOnly)
				input.readOnly = true;
			if (c.disabled)
				input.disabled = true;
			input.onchange = function() {
				me.fire("change", [me.getValue()]);
			};
		},
		getValue: function() {
			return this.input.value;
		},
		setValue: function(value) {
			this.input.value = value;
		}
	});

	var Checkbox = define("checkbox", Field, {
		inputType: "checkbox",
		build: function(c) {
			var me = this;
			Field.prototype.build.call(this, c);
			this.input.checked = !!c.checked;
			if (c.inputValue !== undefined)
				this.input.value = c.inputValue;
			if (c.boxLabel) {
				var label = document.createElement("label");
				label.htmlFor = this.input.id;
				label.appendChild(document.createTextNode(c.boxLabel));
				this.el.appendChild(label);
			}
			this.input.onclick = function() {
				me.fire("check", [me.input.checked]);
			};
		},
		getValue: function() {
			return this.input.checked;
		},
		setValue: function(value) {
			this.input.checked = value === true || value == "true";
		}
	});

	return {
		onReady: function(fn) {
			if (document.readyState == "loading")
				document.addEventListener("DOMContentLoaded", fn);
			else
				fn();
		},
		getCmp: function(id) {
			return cmps[id];
		},
		get: function(id) {
			return document.getElementById(id);
		},
		EventObject: {ENTER: 13, ESC: 27, TAB: 9, SPACE: 32, BACKSPACE: 8, DELETE: 46, UP: 38, DOWN: 40, LEFT: 37, RIGHT: 39, F1: 112},
		Panel: Panel,
		FormPanel: define("form", Panel, {tag: "form"}),
		Button: define("button", Component, {
			tag: "button",
			build: function(c) {
				var me = this;
				this.el.type = "button";
				this.el.appendChild(document.createTextNode(c.text || ""));
				if (c.minWidth)
					this.el.style.minWidth = size(c.minWidth);
				if (c.tooltip)
					this.el.title = c.tooltip;
				if (c.disabled)
					this.el.disabled = true;
				this.el.onclick = function() {
					if (c.handler)
						c.handler.call(me, me);
				};
			}
		}),
		KeyMap: function(el, config) {
			var keys = [].concat(config.key);
			(typeof el == "string" ? document.getElementById(el) : el).addEventListener("keydown", function(e) {
				for (var i = 0; i < keys.length; i++) {
					var key = typeof keys[i] == "string" ? keys[i].toUpperCase().charCodeAt(0) : keys[i];
					if (e.keyCode == key && !!config.ctrl == e.ctrlKey && !!config.alt == e.altKey && !!config.shift == e.shiftKey)
						config.fn.call(config.scope, e.keyCode, e);
				}
			});
		},
		form: {
			Label: define("label", Component, {
				tag: "label",
				build: function(c) {
					if (c.html)
						this.el.innerHTML = c.html;
					else
						this.el.appendChild(document.createTextNode(c.text || ""));
					if (c.forId)
						this.el.htmlFor = c.forId;
				}
			}),
			FieldSet: define("fieldset", Panel, {tag: "fieldset"}),
			TextField: define("textfield", Field, {}),
			NumberField: define("numberfield", Field, {
				getValue: function() {
					return this.input.value === "" ? "" : parseFloat(this.input.value);
				}
			}),
			HtmlEditor: define("htmleditor", Field, {inputTag: "textarea"}),
			Checkbox: Checkbox,
			CheckboxGroup: define("checkboxgroup", Component, {
				build: function(c) {
					this.items = [];
					for (var i = 0; c.items && i < c.items.length; i++) {
						var cmp = new Checkbox(c.items[i]);
						this.items.push(cmp);
						this.el.appendChild(cmp.el);
					}
				}
			})
		}
	};
})();
