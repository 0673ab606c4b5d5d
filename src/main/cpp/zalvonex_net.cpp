// The native core, libzalvonex_net: module packages, the Bible text, places, pagers and their
// contexts (pages), search, history and settings, for the Java classes of net.zalvonex.android.app.
// Handles passed to Java are non-zero numbers while valid; 0 means none.
#include <jni.h>
#include <zlib.h>
#include <dirent.h>
#include <sys/stat.h>

#include <algorithm>
#include <deque>
#include <fstream>
#include <map>
#include <mutex>
#include <optional>
#include <random>
#include <sstream>
#include <string>
#include <vector>

#include <nlohmann/json.hpp>

using json = nlohmann::json;

namespace {

struct Book {
	int number = 0;
	std::string abbr, name, section;
	std::vector<std::vector<std::string>> chapters;	// chapters[c - 1][v - 1]
};

struct Module {
	std::string title;
	std::vector<Book> books;
};

struct Settings {
	std::string fontFace = "serif";
	int fontSize = 16;
	int rowsPerPage = 10;
	int wrapVerses = 1;
	int showSections = 1;
	int showBookNames = 1;
	int showVerseNumbers = 1;
	int caseSensitive = 0;
	std::string language = "en";
};

// A place in the text: book index (not number), chapter and verse from 1; verse 0 is none.
struct Ref {
	int book = 0, chapter = 1, verse = 0;
};

struct Query {
	enum Kind { None, Chapter, BookOnly, Search, Random } kind = None;
	Ref ref;
	std::string text;
};

// One page: a chapter (index is its flat chapter number) or one page of search results.
struct Context {
	int id = 0;
	jlong pager = 0;
	int index = 0;
	int mark = 0;			// the marked verse of a chapter page
	long drawn = -1;		// settings version the HTML was drawn with; -1 while never drawn
	bool stale = false;
};

struct Pager {
	long seq = 0;
	bool search = false;
	std::string text;
	int rows = 10;
	std::vector<Ref> results;
	std::deque<jlong> contexts;
};

struct Package {
	std::string hash, title;
	std::vector<std::string> files;
	bool loaded = false;
};

struct HistoryEntry {
	std::string locator, label;
};

std::string currentPath, historyPath;
std::vector<std::string> indexNames, packageNames;
std::map<std::string, Package> packages;

Module module;
Settings settings;
long settingsVersion = 0;
Ref place;				// the place read: where a new pager opens, saved across starts
int currentBook = 0;	// the current book and chapter: the place, or a book alone picked for the
int currentChapter = 1;	// chapter grid (chapter 0 when it is not the book read)
std::string pending;

std::map<jlong, Pager> pagers;
std::map<jlong, Context> contexts;
jlong nextHandle = 1, activePager = 0, activeCtx = 0;
long nextSeq = 1;
int nextCtxId = 1;

std::vector<HistoryEntry> history;	// oldest first
std::map<jlong, std::vector<HistoryEntry>> snapshots;
std::mutex snapshotLock;			// finishHistory runs on the finalizer thread

jobject activity = nullptr;
std::mt19937 randomEngine{std::random_device{}()};

const char *const kBaseUrl = "zalvonex://localhost/m/";

// ---------------------------------------------------------------------------------------------
// Helpers

std::string str(JNIEnv *env, jstring s) {
	if (s == nullptr) return std::string();
	const char *chars = env->GetStringUTFChars(s, nullptr);
	std::string result(chars);
	env->ReleaseStringUTFChars(s, chars);
	return result;
}

jstring jstr(JNIEnv *env, const std::string &s) {
	return env->NewStringUTF(s.c_str());
}

jobject newList(JNIEnv *env, const std::vector<std::string> &items) {
	jclass cls = env->FindClass("java/util/ArrayList");
	jobject list = env->NewObject(cls, env->GetMethodID(cls, "<init>", "()V"));
	jmethodID add = env->GetMethodID(cls, "add", "(Ljava/lang/Object;)Z");
	for (const std::string &item : items) {
		jstring s = jstr(env, item);
		env->CallBooleanMethod(list, add, s);
		env->DeleteLocalRef(s);
	}
	return list;
}

void setText(JNIEnv *env, jobject view, const std::string &text) {
	if (view == nullptr) return;
	jclass cls = env->GetObjectClass(view);
	jmethodID set = env->GetMethodID(cls, "setText", "(Ljava/lang/CharSequence;)V");
	jstring s = jstr(env, text);
	env->CallVoidMethod(view, set, s);
	env->DeleteLocalRef(s);
	env->DeleteLocalRef(cls);
}

// Tells the activity that a context has new content, so its page reloads.
void callback(JNIEnv *env, jlong ctx) {
	if (activity == nullptr) return;
	jclass cls = env->GetObjectClass(activity);
	jmethodID onCallback = env->GetMethodID(cls, "onCallback", "(JI)V");
	env->DeleteLocalRef(cls);
	env->CallVoidMethod(activity, onCallback, ctx, 0);
}

std::string lower(std::string s) {
	std::transform(s.begin(), s.end(), s.begin(), [](unsigned char c) { return std::tolower(c); });
	return s;
}

std::string trim(const std::string &s) {
	size_t b = s.find_first_not_of(" \t\r\n"), e = s.find_last_not_of(" \t\r\n");
	return b == std::string::npos ? std::string() : s.substr(b, e - b + 1);
}

std::string urlDecode(const std::string &s, bool plusIsSpace) {
	std::string out;
	for (size_t i = 0; i < s.size(); i++) {
		if (s[i] == '%' && i + 2 < s.size() && isxdigit((unsigned char) s[i + 1]) && isxdigit((unsigned char) s[i + 2])) {
			out += (char) std::stoi(s.substr(i + 1, 2), nullptr, 16);
			i += 2;
		} else {
			out += (plusIsSpace && s[i] == '+') ? ' ' : s[i];
		}
	}
	return out;
}

std::string escape(const std::string &s) {
	std::string out;
	for (char c : s) {
		switch (c) {
			case '&': out += "&amp;"; break;
			case '<': out += "&lt;"; break;
			case '>': out += "&gt;"; break;
			case '"': out += "&quot;"; break;
			default: out += c;
		}
	}
	return out;
}

std::string link(const std::string &locator) {
	std::string out = kBaseUrl;
	for (char c : locator) out += (c == ' ') ? std::string("%20") : std::string(1, c);
	return out;
}

std::vector<char> readSegment(const std::string &path, jlong offset, jlong size) {
	std::vector<char> data(size > 0 ? size : 0);
	std::ifstream in(path, std::ios::binary);
	in.seekg(offset);
	in.read(data.data(), data.size());
	data.resize(in.gcount());
	return data;
}

// zlib data (as the packages ship it) is inflated; anything else is taken as it is.
std::vector<char> inflateIfZlib(const std::vector<char> &in) {
	if (in.size() < 2) return in;
	unsigned b0 = (unsigned char) in[0], b1 = (unsigned char) in[1];
	if ((b0 & 0x0f) != 8 || ((b0 << 8) | b1) % 31 != 0) return in;
	z_stream zs{};
	if (inflateInit(&zs) != Z_OK) return in;
	zs.next_in = (Bytef *) in.data();
	zs.avail_in = in.size();
	std::vector<char> out;
	char buffer[16384];
	int rc;
	do {
		zs.next_out = (Bytef *) buffer;
		zs.avail_out = sizeof buffer;
		rc = inflate(&zs, Z_NO_FLUSH);
		out.insert(out.end(), buffer, buffer + (sizeof buffer - zs.avail_out));
	} while (rc == Z_OK);
	inflateEnd(&zs);
	return rc == Z_STREAM_END ? out : in;
}

void makeDirs(const std::string &path) {
	for (size_t i = 1; i <= path.size(); i++) {
		if (i == path.size() || path[i] == '/') mkdir(path.substr(0, i).c_str(), 0755);
	}
}

bool exists(const std::string &path) {
	struct stat st;
	return stat(path.c_str(), &st) == 0;
}

json readJson(const std::string &path) {
	std::ifstream in(path);
	return in ? json::parse(in, nullptr, false) : json();
}

// ---------------------------------------------------------------------------------------------
// The text

// One line a record, fields split by '|': "title|T", "book|number|abbr|name|section", then the
// book's verses as "chapter|verse|text".
Module parseModule(const std::string &text) {
	Module m;
	std::istringstream in(text);
	std::string line;
	while (std::getline(in, line)) {
		std::vector<std::string> f;
		std::istringstream fields(line);
		for (std::string part; std::getline(fields, part, '|');) f.push_back(part);
		if (f.size() == 2 && f[0] == "title") {
			m.title = f[1];
		} else if (f.size() == 5 && f[0] == "book") {
			Book b;
			b.number = std::atoi(f[1].c_str());
			b.abbr = f[2];
			b.name = f[3];
			b.section = f[4];
			m.books.push_back(b);
		} else if (f.size() >= 3 && !m.books.empty()) {
			int c = std::atoi(f[0].c_str()), v = std::atoi(f[1].c_str());
			if (c < 1 || v < 1) continue;
			auto &chapters = m.books.back().chapters;
			if ((int) chapters.size() < c) chapters.resize(c);
			if ((int) chapters[c - 1].size() < v) chapters[c - 1].resize(v);
			chapters[c - 1][v - 1] = line.substr(f[0].size() + f[1].size() + 2);
		}
	}
	return m;
}

int chapterCount() {
	int n = 0;
	for (const Book &b : module.books) n += b.chapters.size();
	return n;
}

int flatOf(const Ref &r) {
	int n = 0;
	for (int i = 0; i < r.book; i++) n += module.books[i].chapters.size();
	return n + r.chapter - 1;
}

Ref refOf(int flat) {
	Ref r;
	for (r.book = 0; r.book < (int) module.books.size(); r.book++) {
		int n = module.books[r.book].chapters.size();
		if (flat < n) break;
		flat -= n;
	}
	r.chapter = flat + 1;
	return r;
}

int bookIndex(int number) {
	for (size_t i = 0; i < module.books.size(); i++) {
		if (module.books[i].number == number) return i;
	}
	return -1;
}

// A book and chapter ("John 3", "john 3:2", name or abbreviation), a book alone, a zalvonex: or
// BASE_URL link holding one, "?q=text" (a search; "?q=random+ptk" a random chapter) or plain text.
Query parseQuery(std::string s) {
	Query q;
	s = trim(s);
	if (lower(s).rfind("zalvonex:", 0) == 0) {
		s = s.substr(9);
		if (s.rfind("//", 0) == 0) {
			size_t slash = s.find('/', 2);
			s = slash == std::string::npos ? std::string() : s.substr(slash + 1);
		}
		if (s.rfind("m/", 0) == 0) s = s.substr(2);
		s = trim(urlDecode(s, false));
	}
	if (s.rfind("?q=", 0) == 0) {
		q.text = trim(urlDecode(s.substr(3), true));
		q.kind = q.text == "random ptk" ? Query::Random : (q.text.empty() ? Query::None : Query::Search);
		return q;
	}
	std::string low = lower(s);
	size_t best = 0;
	for (size_t i = 0; i < module.books.size(); i++) {
		for (const std::string &key : {module.books[i].name, module.books[i].abbr}) {
			std::string k = lower(key);
			if (!k.empty() && k.size() > best && low.rfind(k, 0) == 0
					&& (low.size() == k.size() || low[k.size()] == ' ' || isdigit((unsigned char) low[k.size()]))) {
				best = k.size();
				q.ref.book = i;
			}
		}
	}
	if (best > 0) {
		std::string rest = trim(s.substr(best));
		if (rest.empty()) {
			q.kind = Query::BookOnly;
			return q;
		}
		int chapter = 0, verse = 0, used = 0;
		const Book &b = module.books[q.ref.book];
		if ((std::sscanf(rest.c_str(), "%d:%d%n", &chapter, &verse, &used) == 2
				|| std::sscanf(rest.c_str(), "%d%n", &chapter, &used) == 1)
				&& used == (int) rest.size() && chapter >= 1 && chapter <= (int) b.chapters.size()
				&& verse >= 0 && verse <= (int) b.chapters[chapter - 1].size()) {
			q.kind = Query::Chapter;
			q.ref.chapter = chapter;
			q.ref.verse = verse;
			return q;
		}
	}
	q.text = s;
	q.kind = s.empty() ? Query::None : Query::Search;
	return q;
}

// The active context, when it is a chapter page showing r's chapter.
Context *activeChapter(const Ref &r) {
	auto c = contexts.find(activeCtx);
	if (c == contexts.end() || pagers[c->second.pager].search) return nullptr;
	return c->second.index == flatOf(r) ? &c->second : nullptr;
}

// ---------------------------------------------------------------------------------------------
// Saved state: settings and place in the current folder, history in the history folder

void saveSettings() {
	json j = {{"font_face", settings.fontFace}, {"font_size", settings.fontSize},
			{"rows_per_page", settings.rowsPerPage}, {"wrap_verses", settings.wrapVerses},
			{"show_sections", settings.showSections}, {"show_book_names", settings.showBookNames},
			{"show_verse_numbers", settings.showVerseNumbers}, {"case_sensitive", settings.caseSensitive},
			{"language", settings.language}, {"book", module.books.empty() ? 0 : module.books[place.book].number},
			{"chapter", place.chapter}};
	std::ofstream(currentPath + "/state.json") << j.dump(1);
}

void loadSettings() {
	settings = Settings();
	place = Ref();
	json j = readJson(currentPath + "/state.json");
	if (!j.is_object()) return;
	settings.fontFace = j.value("font_face", settings.fontFace);
	settings.fontSize = j.value("font_size", settings.fontSize);
	settings.rowsPerPage = j.value("rows_per_page", settings.rowsPerPage);
	settings.wrapVerses = j.value("wrap_verses", settings.wrapVerses);
	settings.showSections = j.value("show_sections", settings.showSections);
	settings.showBookNames = j.value("show_book_names", settings.showBookNames);
	settings.showVerseNumbers = j.value("show_verse_numbers", settings.showVerseNumbers);
	settings.caseSensitive = j.value("case_sensitive", settings.caseSensitive);
	settings.language = j.value("language", settings.language);
	int b = bookIndex(j.value("book", 0)), c = j.value("chapter", 1);
	if (b >= 0 && c >= 1 && c <= (int) module.books[b].chapters.size()) {
		place.book = b;
		place.chapter = c;
	}
}

void saveHistory() {
	json j = json::array();
	for (const HistoryEntry &e : history) j.push_back({e.locator, e.label});
	std::ofstream(historyPath + "/history.json") << j.dump(1);
}

void loadHistory() {
	history.clear();
	json j = readJson(historyPath + "/history.json");
	if (!j.is_array()) return;
	for (const json &e : j) {
		if (e.is_array() && e.size() == 2 && e[0].is_string() && e[1].is_string()) {
			history.push_back({e[0].get<std::string>(), e[1].get<std::string>()});
		}
	}
}

// A setter's work: saves a changed value and reports whether it changed.
template <typename T>
int change(T &field, const T &value) {
	if (field == value) return 0;
	field = value;
	settingsVersion++;
	saveSettings();
	return 1;
}

void loadInstalledModule() {
	module = Module();
	std::string root = currentPath + "/modules";
	std::vector<std::string> files;
	if (DIR *dir = opendir(root.c_str())) {
		while (dirent *pkg = readdir(dir)) {
			std::string name = pkg->d_name;
			if (name == "." || name == "..") continue;
			if (DIR *sub = opendir((root + "/" + name).c_str())) {
				while (dirent *f = readdir(sub)) {
					if (f->d_name[0] != '.') files.push_back(root + "/" + name + "/" + f->d_name);
				}
				closedir(sub);
			}
		}
		closedir(dir);
	}
	std::sort(files.begin(), files.end());
	for (const std::string &path : files) {
		std::ifstream in(path, std::ios::binary);
		std::stringstream text;
		text << in.rdbuf();
		module = parseModule(text.str());
		if (!module.books.empty()) return;
	}
}

// ---------------------------------------------------------------------------------------------
// Pagers, contexts and their HTML

int pageCount(const Pager &p) {
	if (p.search) return std::max<int>(1, (p.results.size() + p.rows - 1) / p.rows);
	return chapterCount();
}

jlong newContext(jlong pager, int index, int mark, bool atFront) {
	jlong h = nextHandle++;
	Context &c = contexts[h];
	c.id = nextCtxId++;
	c.pager = pager;
	c.index = index;
	c.mark = mark;
	if (atFront) {
		pagers[pager].contexts.push_front(h);
	} else {
		pagers[pager].contexts.push_back(h);
	}
	return h;
}

std::vector<Ref> search(const std::string &text) {
	std::vector<Ref> found;
	std::string needle = settings.caseSensitive ? text : lower(text);
	for (size_t b = 0; b < module.books.size(); b++) {
		const auto &chapters = module.books[b].chapters;
		for (size_t c = 0; c < chapters.size(); c++) {
			for (size_t v = 0; v < chapters[c].size(); v++) {
				const std::string &verse = chapters[c][v];
				if ((settings.caseSensitive ? verse : lower(verse)).find(needle) != std::string::npos) {
					found.push_back({(int) b, (int) c + 1, (int) v + 1});
				}
			}
		}
	}
	return found;
}

jlong newPager() {
	Query q;
	q.kind = Query::Chapter;
	q.ref = place;
	if (!pending.empty()) q = parseQuery(pending);
	pending.clear();
	if (q.kind == Query::BookOnly) q.ref.chapter = 1;
	if (q.kind == Query::None) q.ref = place;
	if (q.kind == Query::Random) {
		q.ref = refOf(std::uniform_int_distribution<int>(0, chapterCount() - 1)(randomEngine));
	}
	jlong h = nextHandle++;
	Pager &p = pagers[h];
	p.seq = nextSeq++;
	if (q.kind == Query::Search) {
		p.search = true;
		p.text = q.text;
		p.rows = std::max(1, settings.rowsPerPage);
		p.results = search(q.text);
		return newContext(h, 0, 0, false);
	}
	return newContext(h, flatOf(q.ref), q.ref.verse, false);
}

std::string title(const Context &c) {
	const Pager &p = pagers[c.pager];
	if (p.search) return p.text;
	Ref r = refOf(c.index);
	return module.books[r.book].name + " " + std::to_string(r.chapter);
}

std::string html(const Context &c) {
	const Pager &p = pagers[c.pager];
	std::ostringstream out;
	out << "<html><head><meta charset=\"utf-8\"><style>body{font-family:" << settings.fontFace
		<< ";font-size:" << settings.fontSize << "px}.mark{background:#FFE0B2}</style></head><body>";
	if (p.search) {
		int pages = pageCount(p);
		out << "<h2>" << escape(p.text) << " (" << c.index + 1 << "/" << pages << ")</h2>";
		if (p.results.empty()) out << "<p>No verse holds \"" << escape(p.text) << "\".</p>";
		for (size_t i = c.index * p.rows; i < p.results.size() && i < (size_t) (c.index + 1) * p.rows; i++) {
			const Ref &r = p.results[i];
			const Book &b = module.books[r.book];
			std::string ref = std::to_string(r.chapter) + ":" + std::to_string(r.verse);
			out << "<p><a href=\"" << link(b.abbr + " " + ref) << "\">" << escape(b.name) << " " << ref << "</a> "
				<< escape(b.chapters[r.chapter - 1][r.verse - 1]) << "</p>";
		}
	} else {
		Ref r = refOf(c.index);
		const Book &b = module.books[r.book];
		out << "<h2><a href=\"" << link(b.abbr) << "\">" << escape(b.name) << "</a> " << r.chapter << "</h2>";
		if (!settings.wrapVerses) out << "<p>";
		const auto &verses = b.chapters[r.chapter - 1];
		for (size_t v = 1; v <= verses.size(); v++) {
			out << (settings.wrapVerses ? "<p" : "<span") << " id=\"v" << v << "\""
				<< ((int) v == c.mark ? " class=\"mark\">" : ">");
			if (settings.showVerseNumbers) out << "<sup>" << v << "</sup> ";
			out << escape(verses[v - 1]) << (settings.wrapVerses ? "</p>" : "</span> ");
		}
		if (!settings.wrapVerses) out << "</p>";
	}
	out << "</body></html>";
	return out.str();
}

void endPager(jlong pager) {
	auto p = pagers.find(pager);
	if (p == pagers.end()) return;
	for (jlong ctx : p->second.contexts) {
		contexts.erase(ctx);
		if (activeCtx == ctx) activeCtx = 0;
	}
	pagers.erase(p);
	if (activePager == pager) activePager = 0;
}

// The drawer's rows: books, with a separator row (book -1) before each section while
// show_sections is on.
struct Row {
	int type, book;
	std::string section;
};

std::vector<Row> rows() {
	std::vector<Row> out;
	for (size_t i = 0; i < module.books.size(); i++) {
		const std::string &section = module.books[i].section;
		if (settings.showSections && (i == 0 || module.books[i - 1].section != section)) out.push_back({1, -1, section});
		out.push_back({0, (int) i, section});
	}
	return out;
}

std::optional<Row> rowAt(int index) {
	std::vector<Row> r = rows();
	if (index < 0 || index >= (int) r.size()) return std::nullopt;
	return r[index];
}

const Book *bookOf(int number) {
	int i = bookIndex(number);
	return i < 0 ? nullptr : &module.books[i];
}

// The entry of a snapshot, or null; the caller holds snapshotLock.
const HistoryEntry *entryAt(jlong h, jint i) {
	auto s = snapshots.find(h);
	return s == snapshots.end() || i < 0 || i >= (int) s->second.size() ? nullptr : &s->second[i];
}

}  // namespace

#define APP(cls, name) extern "C" JNIEXPORT auto JNICALL Java_net_zalvonex_android_app_##cls##_##name

// ---------------------------------------------------------------------------------------------
// ZalvonexApplication: packages and start

APP(ZalvonexApplication, cmLoadPaths)(JNIEnv *env, jobject, jstring current, jstring hist) -> void {
	currentPath = str(env, current);
	historyPath = str(env, hist);
}

APP(ZalvonexApplication, pmInit)(JNIEnv *, jobject) -> void {
	indexNames.clear();
	packageNames.clear();
	packages.clear();
}

APP(ZalvonexApplication, pmLoadIndex)(JNIEnv *env, jobject, jstring apk, jstring, jlong offset, jlong size) -> void {
	std::vector<char> data = readSegment(str(env, apk), offset, size);
	json j = json::parse(data.begin(), data.end(), nullptr, false);
	if (j.is_object()) j = j.value("packages", json::array());
	indexNames.clear();
	if (!j.is_array()) return;
	for (const json &name : j) {
		if (name.is_string()) indexNames.push_back(name);
	}
}

APP(ZalvonexApplication, pmLoadPackages)(JNIEnv *, jobject) -> void {
	packageNames = indexNames;
}

APP(ZalvonexApplication, pmPackageNames)(JNIEnv *env, jobject) -> jobject {
	return newList(env, packageNames);
}

APP(ZalvonexApplication, pmLoadPackage)(JNIEnv *env, jobject, jstring apk, jstring name, jlong offset, jlong size) -> void {
	std::vector<char> data = readSegment(str(env, apk), offset, size);
	json j = json::parse(data.begin(), data.end(), nullptr, false);
	if (!j.is_object() || !j.contains("hash")) return;
	Package &p = packages[str(env, name)];
	p.hash = j.value("hash", "");
	p.title = j.value("title", "");
	p.files.clear();
	for (const json &entry : j.value("files", json::array())) {
		for (const json &field : entry) p.files.push_back(field.is_string() ? field.get<std::string>() : "");
	}
	p.loaded = true;
}

APP(ZalvonexApplication, pmPackageHash)(JNIEnv *env, jobject, jstring name) -> jstring {
	auto p = packages.find(str(env, name));
	return p == packages.end() || !p->second.loaded ? nullptr : jstr(env, p->second.hash);
}

APP(ZalvonexApplication, pmPackageFiles)(JNIEnv *env, jobject, jstring name) -> jobject {
	auto p = packages.find(str(env, name));
	return newList(env, p == packages.end() ? std::vector<std::string>() : p->second.files);
}

APP(ZalvonexApplication, pmInstallPackage)(JNIEnv *env, jobject, jstring name, jstring apk, jstring file, jlong offset, jlong size) -> void {
	std::vector<char> data = inflateIfZlib(readSegment(str(env, apk), offset, size));
	std::string dir = currentPath + "/modules/" + str(env, name);
	makeDirs(dir);
	std::ofstream(dir + "/" + str(env, file), std::ios::binary).write(data.data(), data.size());
}

APP(ZalvonexApplication, cmStart)(JNIEnv *env, jobject) -> void {
	pagers.clear();
	contexts.clear();
	activePager = activeCtx = 0;
	pending.clear();
	if (activity != nullptr) env->DeleteGlobalRef(activity);
	activity = nullptr;
	loadInstalledModule();
	loadSettings();
	currentBook = place.book;
	currentChapter = place.chapter;
	loadHistory();
}

APP(ZalvonexApplication, hasSerialized)(JNIEnv *, jobject) -> jboolean {
	return exists(currentPath + "/state.json");
}

APP(ZalvonexApplication, getPrefsLanguage)(JNIEnv *env, jclass) -> jstring {
	return jstr(env, settings.language);
}

APP(ZalvonexApplication, getLocaleFromLang)(JNIEnv *env, jclass, jstring lang) -> jstring {
	return jstr(env, str(env, lang) == "de" ? "de_DE" : "en_US");
}

// ---------------------------------------------------------------------------------------------
// MainActivity: places, pagers and queries

APP(MainActivity, jniInit)(JNIEnv *env, jobject thiz, jint) -> void {
	if (activity != nullptr) env->DeleteGlobalRef(activity);
	activity = env->NewGlobalRef(thiz);
}

APP(MainActivity, setActive)(JNIEnv *, jobject, jlong pager, jlong ctx) -> void {
	auto c = contexts.find(ctx);
	activePager = c == contexts.end() ? pager : c->second.pager;
	activeCtx = c == contexts.end() ? 0 : ctx;
	if (c != contexts.end() && !pagers[c->second.pager].search) {
		place = refOf(c->second.index);
		currentBook = place.book;
		currentChapter = place.chapter;
	}
}

APP(MainActivity, getTitle)(JNIEnv *env, jobject, jlong ctx) -> jstring {
	auto c = contexts.find(ctx);
	return jstr(env, c == contexts.end() ? std::string() : title(c->second));
}

APP(MainActivity, getBook)(JNIEnv *, jobject) -> jint {
	return module.books.empty() ? 0 : module.books[currentBook].number;
}

APP(MainActivity, getChapter)(JNIEnv *, jobject) -> jint {
	return currentChapter;
}

APP(MainActivity, getBookFlatPosition)(JNIEnv *, jobject) -> jint {
	std::vector<Row> r = rows();
	for (size_t i = 0; i < r.size(); i++) {
		if (r[i].book == place.book) return i;
	}
	return -1;
}

APP(MainActivity, endContext)(JNIEnv *, jobject, jlong pager) -> void {
	endPager(pager);
}

APP(MainActivity, canGoBack)(JNIEnv *, jobject) -> jint {
	auto active = pagers.find(activePager);
	if (active == pagers.end()) return 0;
	for (const auto &p : pagers) {
		if (p.second.seq < active->second.seq) return 1;
	}
	return 0;
}

APP(MainActivity, cmIsNew)(JNIEnv *, jobject) -> jint {
	return pagers.empty() ? 1 : 0;
}

// 1: a verse of the active chapter; 3: a book alone, which becomes the current book for the
// chapter grid; 2: a new pager (a chapter, a search, a random chapter); 0: nothing to open.
APP(MainActivity, getQueryType)(JNIEnv *env, jobject, jstring locator, jstring) -> jint {
	Query q = parseQuery(str(env, locator));
	switch (q.kind) {
		case Query::None:
			return 0;
		case Query::BookOnly:
			currentBook = q.ref.book;
			currentChapter = q.ref.book == place.book ? place.chapter : 0;
			return 3;
		case Query::Chapter:
			return q.ref.verse > 0 && activeChapter(q.ref) != nullptr ? 1 : 2;
		default:
			return 2;
	}
}

// ---------------------------------------------------------------------------------------------
// ViewPagerFragment

APP(ViewPagerFragment, setQuery)(JNIEnv *env, jclass, jstring query, jstring) -> jint {
	std::string text = str(env, query);
	Query q = parseQuery(text);
	if (q.kind == Query::Chapter && q.ref.verse > 0) {
		if (Context *c = activeChapter(q.ref)) {
			c->mark = q.ref.verse;
			callback(env, activeCtx);
			return 1;
		}
	}
	pending = text;
	return 0;
}

APP(ViewPagerFragment, saveState)(JNIEnv *, jobject, jlong ctx, jboolean isBack) -> void {
	auto c = contexts.find(ctx);
	if (c == contexts.end() || pagers[c->second.pager].search) return;
	place = refOf(c->second.index);
	saveSettings();
	if (isBack) return;
	const Book &b = module.books[place.book];
	HistoryEntry e{b.abbr + " " + std::to_string(place.chapter), title(c->second)};
	if (!history.empty() && history.back().locator == e.locator) return;
	history.push_back(e);
	if (history.size() > 100) history.erase(history.begin());
	saveHistory();
}

APP(ViewPagerFragment, reloadChanged)(JNIEnv *env, jobject, jlong pager) -> void {
	auto p = pagers.find(pager);
	if (p == pagers.end()) return;
	std::vector<jlong> changed;
	for (jlong ctx : p->second.contexts) {
		const Context &c = contexts[ctx];
		if (c.drawn >= 0 && c.drawn < settingsVersion) changed.push_back(ctx);
	}
	for (jlong ctx : changed) {
		callback(env, ctx);
		if (env->ExceptionCheck()) return;
	}
}

// ---------------------------------------------------------------------------------------------
// WebViewController: one page each

APP(WebViewController, bindContext)(JNIEnv *, jobject, jint motion) -> jlong {
	if (module.books.empty()) return 0;
	if (motion == 0) return newPager();
	auto p = pagers.find(activePager);
	if (p == pagers.end() || p->second.contexts.empty()) return 0;
	int count = pageCount(p->second);
	const Context &edge = contexts[motion == 1 ? p->second.contexts.front() : p->second.contexts.back()];
	int index = (edge.index + (motion == 1 ? count - 1 : 1)) % count;
	return newContext(activePager, index, 0, motion == 1);
}

APP(WebViewController, ctxId)(JNIEnv *, jobject, jlong ctx) -> jint {
	auto c = contexts.find(ctx);
	return c == contexts.end() ? 0 : c->second.id;
}

APP(WebViewController, getPager)(JNIEnv *, jobject, jlong ctx) -> jlong {
	auto c = contexts.find(ctx);
	return c == contexts.end() ? 0 : c->second.pager;
}

APP(WebViewController, stateId)(JNIEnv *, jobject, jlong ctx) -> jint {
	auto c = contexts.find(ctx);
	return c == contexts.end() ? 0 : c->second.index + 1;
}

APP(WebViewController, getHtmlString)(JNIEnv *env, jobject, jlong ctx) -> jstring {
	auto c = contexts.find(ctx);
	if (c == contexts.end()) return jstr(env, "");
	c->second.drawn = settingsVersion;
	c->second.stale = false;
	return jstr(env, html(c->second));
}

APP(WebViewController, getContextLoadState)(JNIEnv *, jobject, jlong ctx) -> jint {
	auto c = contexts.find(ctx);
	return c != contexts.end() && c->second.stale ? 1 : 0;
}

APP(WebViewController, contextReloadIfNeeded)(JNIEnv *, jobject, jlong ctx) -> jint {
	auto c = contexts.find(ctx);
	if (c == contexts.end()) return 0;
	if (c->second.drawn >= 0 && c->second.drawn < settingsVersion) c->second.stale = true;
	return c->second.stale ? 1 : 0;
}

APP(WebViewController, endContext)(JNIEnv *, jobject, jlong ctx, jlong) -> void {
	auto c = contexts.find(ctx);
	if (c == contexts.end()) return;
	auto &list = pagers[c->second.pager].contexts;
	list.erase(std::remove(list.begin(), list.end(), ctx), list.end());
	contexts.erase(c);
	if (activeCtx == ctx) activeCtx = 0;
}

// ---------------------------------------------------------------------------------------------
// BookFragment and ChapterDialogFragment: the books drawer and the chapter grid

APP(BookFragment, getItemsCount)(JNIEnv *, jobject) -> jint {
	return rows().size();
}

APP(BookFragment, getViewType)(JNIEnv *, jobject, jint index) -> jint {
	std::optional<Row> row = rowAt(index);
	return row ? row->type : 1;
}

APP(BookFragment, getId)(JNIEnv *, jobject, jint index) -> jint {
	std::optional<Row> row = rowAt(index);
	return row && row->type == 0 ? module.books[row->book].number : 0;
}

APP(BookFragment, getName)(JNIEnv *env, jobject, jint index) -> jstring {
	std::optional<Row> row = rowAt(index);
	if (!row) return nullptr;
	return jstr(env, row->type == 0 ? module.books[row->book].name : row->section);
}

APP(BookFragment, setViewText)(JNIEnv *env, jobject, jint index, jobject titleView, jobject detailView) -> void {
	std::optional<Row> row = rowAt(index);
	if (!row) return;
	if (row->type == 1) {
		setText(env, titleView, row->section);
		return;
	}
	const Book &b = module.books[row->book];
	setText(env, titleView, settings.showBookNames ? b.name : b.abbr);
	setText(env, detailView, b.abbr);
}

APP(BookFragment, getBook)(JNIEnv *, jobject) -> jint {
	return module.books.empty() ? 0 : module.books[place.book].number;
}

APP(BookFragment, getChapter)(JNIEnv *, jobject) -> jint {
	return place.chapter;
}

APP(ChapterDialogFragment, getBookChapters)(JNIEnv *, jobject, jint number) -> jint {
	const Book *b = bookOf(number);
	return b == nullptr ? 0 : b->chapters.size();
}

APP(ChapterDialogFragment, getBookName)(JNIEnv *env, jobject, jint number) -> jstring {
	const Book *b = bookOf(number);
	return jstr(env, b == nullptr ? std::string() : b->name);
}

APP(ChapterDialogFragment, getBookAbbr)(JNIEnv *env, jobject, jint number) -> jstring {
	const Book *b = bookOf(number);
	return jstr(env, b == nullptr ? std::string() : b->abbr);
}

// ---------------------------------------------------------------------------------------------
// HistoryAdapter: snapshots of the history, newest first

APP(HistoryAdapter, buildHistory)(JNIEnv *, jobject) -> jlong {
	std::lock_guard<std::mutex> guard(snapshotLock);
	jlong h = nextHandle++;
	snapshots[h] = std::vector<HistoryEntry>(history.rbegin(), history.rend());
	return h;
}

APP(HistoryAdapter, getItemsCount)(JNIEnv *, jobject, jlong h) -> jint {
	std::lock_guard<std::mutex> guard(snapshotLock);
	auto s = snapshots.find(h);
	return s == snapshots.end() ? 0 : s->second.size();
}

APP(HistoryAdapter, getItemQ)(JNIEnv *env, jobject, jlong h, jint i) -> jstring {
	std::lock_guard<std::mutex> guard(snapshotLock);
	const HistoryEntry *e = entryAt(h, i);
	return e == nullptr ? nullptr : jstr(env, e->locator);
}

APP(HistoryAdapter, setViewText)(JNIEnv *env, jobject, jlong h, jint i, jobject titleView, jobject bibleView) -> void {
	std::lock_guard<std::mutex> guard(snapshotLock);
	const HistoryEntry *e = entryAt(h, i);
	if (e == nullptr) return;
	setText(env, titleView, e->label);
	setText(env, bibleView, module.title);
}

APP(HistoryAdapter, finishHistory)(JNIEnv *, jobject, jlong h) -> void {
	std::lock_guard<std::mutex> guard(snapshotLock);
	snapshots.erase(h);
}

// ---------------------------------------------------------------------------------------------
// SettingsActivityCompat: each getter gives the saved value; each setter saves and returns 1
// when the value changed, else 0

APP(SettingsActivityCompat, getFontFace)(JNIEnv *env, jclass) -> jstring { return jstr(env, settings.fontFace); }
APP(SettingsActivityCompat, getFontSize)(JNIEnv *, jclass) -> jint { return settings.fontSize; }
APP(SettingsActivityCompat, getRowsPerPage)(JNIEnv *, jclass) -> jint { return settings.rowsPerPage; }
APP(SettingsActivityCompat, getWrapVerses)(JNIEnv *, jclass) -> jint { return settings.wrapVerses; }
APP(SettingsActivityCompat, getShowSections)(JNIEnv *, jclass) -> jint { return settings.showSections; }
APP(SettingsActivityCompat, getShowBookNames)(JNIEnv *, jclass) -> jint { return settings.showBookNames; }
APP(SettingsActivityCompat, getShowVerseNumbers)(JNIEnv *, jclass) -> jint { return settings.showVerseNumbers; }
APP(SettingsActivityCompat, getCaseSensitive)(JNIEnv *, jclass) -> jint { return settings.caseSensitive; }
APP(SettingsActivityCompat, getLanguage)(JNIEnv *env, jclass) -> jstring { return jstr(env, settings.language); }

APP(SettingsActivityCompat, setFontFace)(JNIEnv *env, jclass, jstring v) -> jint { return change(settings.fontFace, str(env, v)); }
APP(SettingsActivityCompat, setFontSize)(JNIEnv *, jclass, jint v) -> jint { return change(settings.fontSize, std::min(27, std::max(5, (int) v))); }
APP(SettingsActivityCompat, setRowsPerPage)(JNIEnv *, jclass, jint v) -> jint { return v < 1 ? 0 : change(settings.rowsPerPage, (int) v); }
APP(SettingsActivityCompat, setWrapVerses)(JNIEnv *, jclass, jint v) -> jint { return change(settings.wrapVerses, v ? 1 : 0); }
APP(SettingsActivityCompat, setShowSections)(JNIEnv *, jclass, jint v) -> jint { return change(settings.showSections, v ? 1 : 0); }
APP(SettingsActivityCompat, setShowBookNames)(JNIEnv *, jclass, jint v) -> jint { return change(settings.showBookNames, v ? 1 : 0); }
APP(SettingsActivityCompat, setShowVerseNumbers)(JNIEnv *, jclass, jint v) -> jint { return change(settings.showVerseNumbers, v ? 1 : 0); }
APP(SettingsActivityCompat, setCaseSensitive)(JNIEnv *, jclass, jint v) -> jint { return change(settings.caseSensitive, v ? 1 : 0); }
APP(SettingsActivityCompat, setLanguage)(JNIEnv *env, jclass, jstring v) -> jint { return change(settings.language, str(env, v)); }
