// The framework's own script: what the HTML it writes calls and MooTools core lacks.

// the context path of the site, which this script is served under
var context = (function(){var s = document.getElements('script'); return s[s.length - 1].get('src').replace(/\/site\.js$/, '');})();

// The datehours cookie tells the server the browser's clock hour.  When it changes the server starts
// the calendars' states afresh, so the page is loaded again to set them up with the new hour.
(function(){
	var hour = '' + new Date().getHours();
	if (Cookie.read('datehours') != hour) {
		Cookie.write('datehours', hour, {path: context || '/'});
		if (Cookie.read('datehours') == hour)
			location.reload();
	}
})();

// the component that holds the element: the nearest element with a data-url
function c_(e) {
	e = document.id(e);
	while (e && !e.get('data-url'))
		e = e.getParent();
	return e;
}

function XHR_post(url, data, callback) {
	new Request({url: url, data: data, onSuccess: callback}).post();
}

Element.implement({
	isClipped: function() {
		return this.scrollHeight > this.clientHeight || this.scrollWidth > this.clientWidth;
	},
	// loads the component from the url, or from its own url again, and runs the scripts of what it got
	replace: function(url) {
		if (url)
			this.set('data-url', url);
		new Request.HTML({url: this.get('data-url'), method: 'get', update: this, evalScripts: true}).send();
	},
	setCrumb: function(text) {
		this.set('data-crumb', text);
		document.title = text;
	},
	tooltip: function(html) {
		var c = this.getCoordinates();
		new Element('div', {'class': 'popover popup', html: html, styles: {display: 'block', left: c.left, top: c.bottom}}).inject(document.body);
	}
});

Element.hidePopups = function() {
	$$('.popup').destroy();
};

// A modal dialog loading its content from url.  ok submits the form in it, if it has one to submit,
// then closes and reloads the owner component; a refusal from the server is shown in the dialog.
var Dialog = new Class({
	initialize: function(options) {
		this.owner = options.owner;
		this.element = new Element('div', {'class': 'modal', styles: {display: 'block', overflow: 'auto', background: 'rgba(0,0,0,0.3)'}}).inject(document.body);
		this.element.store('dialog', this);
		this.element.set('html', '<div class="modal-dialog"><div class="modal-content"><div class="modal-header"><h4 class="modal-title"></h4></div><div class="modal-body"></div><div class="modal-footer"></div></div></div>');
		this.element.getElement('.modal-title').set('text', options.title);
		if (options.width)
			this.element.getElement('.modal-dialog').setStyle('width', options.width);
		var footer = this.element.getElement('.modal-footer');
		if (options.ok)
			new Element('button', {'class': 'btn btn-primary', text: options.ok.text, events: {click: this.ok.bind(this)}}).inject(footer);
		if (options.cancel)
			new Element('button', {'class': 'btn btn-default', text: 'cancel', events: {click: this.close.bind(this)}}).inject(footer);
		this.body = this.element.getElement('.modal-body');
		if (options.component)
			this.body.replace(options.url);
		else
			new Request.HTML({url: options.url, method: 'get', update: this.body, evalScripts: true}).send();
	},
	close: function() {
		this.element.destroy();
	},
	done: function() {
		this.close();
		if (this.owner)
			this.owner.replace();
	},
	ok: function() {
		var form = this.body.getElement('form'), dialog = this;
		if (!form || !form.db_cmd) {
			this.done();
			return;
		}
		XHR_post(form.get('action'), form.toQueryString(), function(text) {
			if (text.trim().length == 0) {
				dialog.done();
				return;
			}
			var error = dialog.body.getElement('.alert') || new Element('div', {'class': 'alert alert-danger'}).inject(dialog.body, 'top');
			error.set('text', text);
		});
	}
});
