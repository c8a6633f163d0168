// The page scripts of ttwscripts/, loaded into a DOM in the order TTWebViewClientWrapper injects
// them and called the way the Java side calls them.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const SCRIPTS = path.join(__dirname, '../../main/resources/com/dalnonex/android/touchtest/recording/listener/webkit/ttwscripts');
const ORDER = ['TTW.js', 'Automation/elementFinders.js', 'Automation/findElement.js', 'Recording/getLocator.js',
    'Recording/locatorBuilders.js', 'Automation/automationUtils.js', 'Automation/cookieUtils.js',
    'Automation/getOutput.js', 'Automation/performAction.js', 'Automation/performWait.js',
    'Automation/TTWAutomation.js', 'Recording/TTWRecorder.js', 'TouchTestLocator/TouchTestLocator.js', 'TTWinit.js'];

const PAGE = `<!DOCTYPE html><html><head><title>Shop</title></head><body>
<form><input id="user" name="user"><input type="password" name="pass">
<select name="color"><option value="r">Red</option><option value="g">Green</option></select>
<input type="checkbox" id="agree" checked></form>
<a href="/next" id="go">Go on</a>
<div class="msg">Hello <b>world</b></div>
<div id="box" style="overflow:scroll;height:10px"><p>Line</p></div>
<button>Press</button><p id="hidden" style="display:none">Secret</p>
</body></html>`;

// The page with the scripts in it, the app's interfaces stood in for, and what reached them.
function load() {
    const dom = new JSDOM(PAGE, { runScripts: 'outside-only', url: 'http://127.0.0.1/shop.html' });
    const window = dom.window;
    const seen = { answers: [], actions: [], urls: [] };
    window.autJavascriptOutputEvaluator = { didFinishOutputEvaluation: (command, result) => seen.answers.push([command, result]) };
    window.autGetRecordedAction = { addAction: (json) => seen.actions.push(JSON.parse(json)) };
    window.alert = () => {};
    for (const name of ORDER) {
        window.eval(fs.readFileSync(path.join(SCRIPTS, name), 'utf8'));
    }
    window.TTW.openUrl = (url) => seen.urls.push(url);
    return { window, document: window.document, seen };
}

// What Locator.parse(json).getSelectorValue() gives the automation for a recorded locator.
function selectorValue(locator) {
    const selected = locator.selected;
    return selected.startsWith('xpath.') ? locator.locators.xpath[selected.substring(6)] : selected + '=' + locator.locators[selected];
}

// TTAUTJavaScriptEvaluator.getOutput: quotes as &quot;, then percent-encoded.
function output(window, seen, command, arg1) {
    const json = JSON.stringify({ command, params: { arg1: arg1 === undefined ? '' : arg1, arg2: '' } });
    window.TTWAutomation_performOutput(encodeURIComponent(json.split("'").join('&quot;')));
    const [answeredCommand, result] = seen.answers.pop();
    assert.strictEqual(answeredCommand, command);
    const value = JSON.parse(result).value;
    return value === null || value === undefined ? '' : String(value);
}

function action(window, name, arg1, arg2, arg3) {
    window.TTWAutomation_performAction(encodeURIComponent(JSON.stringify({ name, data: { params: { arg1, arg2, arg3 } } })));
}

test('finds elements by each locator form', () => {
    const { window, document } = load();
    const find = (locator) => window.TTW.findElement(locator);
    const user = document.getElementById('user');
    assert.strictEqual(find('id=user'), user);
    assert.strictEqual(find('user'), user);
    assert.strictEqual(find('name=pass'), document.querySelector('[name=pass]'));
    assert.strictEqual(find('link=Go on'), document.getElementById('go'));
    assert.strictEqual(find('css=div.msg b'), document.querySelector('b'));
    assert.strictEqual(find('tagname=input[2]'), document.getElementById('agree'));
    assert.strictEqual(find('classname=msg'), document.querySelector('.msg'));
    assert.strictEqual(find('text=Press'), document.querySelector('button'));
    assert.strictEqual(find('partialText=Hello'), document.querySelector('.msg'));
    assert.strictEqual(find("//input[@id='user']"), user);
    assert.strictEqual(find('xpath=/html[1]/body[1]/form[1]/select[1]'), document.querySelector('select'));
    assert.strictEqual(find('id=nothing'), null);
});

test('actions and set values change the page', () => {
    const { window, document } = load();
    let clicks = 0;
    document.querySelector('button').addEventListener('click', () => { document.title = 'Pressed ' + (++clicks); });
    action(window, 'touchUp', 'text=Press', '');
    assert.strictEqual(document.title, 'Pressed 1');

    let typed = '';
    document.getElementById('user').addEventListener('input', (e) => { typed = e.target.value; });
    action(window, 'type', 'id=user', 'it\'s me');
    assert.strictEqual(typed, 'it\'s me');

    // TTNativeWebViewElement form-encodes the value before the evaluator encodes both.
    const formEncoded = encodeURIComponent('a+b c%').replace(/%20/g, '+');
    window.TTWAutomation_setInputValue(encodeURIComponent('name=pass'), encodeURIComponent(formEncoded));
    assert.strictEqual(document.querySelector('[name=pass]').value, 'a+b c%');

    action(window, 'runScript', 'document.body.className = "ran"');
    assert.strictEqual(document.body.className, 'ran');

    action(window, 'scroll', 'id=box', '7', '');
    assert.strictEqual(document.getElementById('box').scrollTop, 7);
});

test('outputs answer through the output evaluator', () => {
    const { window, document, seen } = load();
    const out = (command, arg1) => output(window, seen, command, arg1);
    document.cookie = 'session=a%20b';
    window.alert('Saved');

    assert.strictEqual(out('output-title'), 'Shop');
    assert.strictEqual(out('output-elementText', 'classname=msg'), 'Hello world');
    assert.strictEqual(out('output-elementPresent', "//a[@id='go']"), 'true');
    assert.strictEqual(out('output-elementPresent', 'id=nothing'), 'false');
    assert.strictEqual(out('output-elementVisible', 'id=hidden'), 'false');
    assert.strictEqual(out('output-elementReadyForAction', 'id=user'), 'true');
    assert.strictEqual(out('output-elementChecked', 'id=agree'), 'true');
    assert.strictEqual(out('output-textPresent', 'Go on'), 'true');
    assert.strictEqual(out('output-attributeValue', 'id=go@href'), '/next');
    assert.strictEqual(out('output-xpathCount', '//input'), '3');
    assert.strictEqual(out('output-allDropDownOptionLabels', 'name=color'), 'Red,Green');
    assert.strictEqual(out('output-cookieByName', 'session'), 'a b');
    assert.strictEqual(out('output-alert'), 'Saved');
    assert.strictEqual(out('output-eval', "document.title + '!'"), 'Shop!');
    assert.strictEqual(out('output-location'), 'http://127.0.0.1/shop.html');
    document.getElementById('user').value = 'ann';
    assert.strictEqual(out('output-inputValue', 'id=user'), 'ann');
});

test('the touch locator answers bounds and locators that find the element again', () => {
    const { window, document, seen } = load();
    const select = document.querySelector('select');
    select.getBoundingClientRect = () => ({ left: 10, top: 20, width: 100, height: 40, right: 110, bottom: 60 });
    assert.strictEqual(window.eval('window.ttr_initialized'), true);

    window.TouchTestLocator.inspectWithLocator('name=color');
    const bounds = JSON.parse(seen.answers.pop()[1]);
    assert.deepStrictEqual([bounds.x, bounds.y, bounds.w, bounds.h, bounds.type], [10, 20, 100, 40, 'select']);

    // A recorded tap: the Java side keeps the locators and plays them back by their selector.
    for (const el of [select, document.getElementById('go'), document.querySelector('b')]) {
        document.elementFromPoint = () => el;
        window.TouchTestLocator.inspectWithPoint(15, 25);
        const answer = JSON.parse(seen.answers.pop()[1]);
        assert.strictEqual(window.TTW.findElement(selectorValue(answer.locators)), el);
    }
    assert.strictEqual(window.TTW.getLocator(select).locators.tagname, 'select[0]');
    assert.deepStrictEqual(JSON.parse(window.tt_getScrollPos()), { top: 0, left: 0 });
});

test('the recorder sends typing, keys and selects with locators that find the element again', () => {
    const { window, document, seen } = load();
    const pass = document.querySelector('[name=pass]');
    pass.value = '50% off';
    pass.dispatchEvent(new window.Event('input', { bubbles: true }));
    pass.dispatchEvent(new window.KeyboardEvent('keydown', { key: 'Enter', keyCode: 13, bubbles: true }));

    // TTWebViewClientWrapper parses the query, then URL-decodes value and locator once more.
    const pending = new URL(seen.urls[0]);
    assert.strictEqual(pending.host, 'pendingType');
    assert.strictEqual(decodeURIComponent(pending.searchParams.get('value')), '50% off');
    assert.strictEqual(pending.searchParams.get('isPassword'), 'true');
    const typedLocator = JSON.parse(decodeURIComponent(pending.searchParams.get('locator')));
    assert.strictEqual(window.TTW.findElement(selectorValue(typedLocator)), pass);
    assert.strictEqual(seen.urls[1], 'ttwr://keyboardReturn');

    const select = document.querySelector('select');
    select.selectedIndex = 1;
    select.dispatchEvent(new window.Event('change', { bubbles: true }));
    assert.strictEqual(seen.actions.length, 1);
    assert.strictEqual(seen.actions[0].action, 'select');
    assert.strictEqual(seen.actions[0].value, 'label=Green');
    assert.strictEqual(window.TTW.findElement(selectorValue(JSON.parse(seen.actions[0].locator))), select);
});
