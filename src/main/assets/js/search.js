// Keyword search in the reader's web view; the reader injects this file after each page load.
var entireHtml = null;

// Keeps the page's whole HTML as loaded, so that each search starts from the unmarked page.
function detectEntireHtml() {
	entireHtml = document.body.innerHTML;
}

// Marks each match of the keyword, ignoring case, and brings the first into view.
function searchForKeyword(keyword) {
	if (entireHtml === null) {
		detectEntireHtml();
	}
	document.body.innerHTML = entireHtml;
	if (!keyword) {
		return;
	}
	var lower = keyword.toLowerCase();
	var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
	var nodes = [];
	while (walker.nextNode()) {
		nodes.push(walker.currentNode);
	}
	var first = null;
	nodes.forEach(function (node) {
		var text = node.nodeValue;
		var at = text.toLowerCase().indexOf(lower);
		if (at < 0 || node.parentNode.nodeName === 'SCRIPT') {
			return;
		}
		var fragment = document.createDocumentFragment();
		var from = 0;
		while (at >= 0) {
			fragment.appendChild(document.createTextNode(text.substring(from, at)));
			var mark = document.createElement('mark');
			mark.textContent = text.substr(at, keyword.length);
			fragment.appendChild(mark);
			first = first || mark;
			from = at + keyword.length;
			at = text.toLowerCase().indexOf(lower, from);
		}
		fragment.appendChild(document.createTextNode(text.substring(from)));
		node.parentNode.replaceChild(fragment, node);
	});
	if (first) {
		first.scrollIntoView();
	}
}
