/* native-lib: 8086 assembler called over JNI: source file -> flat binary + listing, in three passes (labels, errors, output). */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SP(c) isspace((unsigned char)(c))
enum { R8 = 1, R16, SR, IM, ME }; /* operand kinds; R8/R16 equal their size */
#define GR(x) ((x)->t == R8 || (x)->t == R16)
#define RM(x) (GR(x) || (x)->t == ME)
typedef struct { int t, r, sz, seg, mod, rm, lab; long v; } O;
typedef struct { char n[32]; int v, ln; } L;

static L lab[2048];
static unsigned char img[65536], o[2048];
static int nl, P, pc, n, ln, ne;
static const char *err;
static FILE *F;

static const char *REG = "al cl dl bl ah ch dh bh ax cx dx bx sp bp si di es cs ss ds",
  *ALU = "add or adc sbb and sub xor cmp", *SHF = "rol ror rcl rcr shl shr sal sar",
  *UN = "inc dec not neg mul imul div idiv",
  *JS = "jo jno jb jc jnae jnb jae jnc je jz jne jnz jbe jna ja jnbe js jns jp jpe jnp jpo "
        "jl jnge jge jnl jle jng jg jnle jcxz loop loope loopz loopne loopnz",
  *JSC = "\x70\x71\x72\x72\x72\x73\x73\x73\x74\x74\x75\x75\x76\x76\x77\x77\x78\x79\x7A\x7A\x7B\x7B"
         "\x7C\x7C\x7D\x7D\x7E\x7E\x7F\x7F\xE3\xE2\xE1\xE1\xE0\xE0",
  *Z = "pushf popf lahf sahf cbw cwd xlat xlatb iret hlt nop clc stc cmc cld std cli sti "
       "movsb movsw cmpsb cmpsw scasb scasw lodsb lodsw stosb stosw",
  *ZC = "\x9C\x9D\x9F\x9E\x98\x99\xD7\xD7\xCF\xF4\x90\xF8\xF9\xF5\xFC\xFD\xFA\xFB"
        "\xA4\xA5\xA6\xA7\xAE\xAF\xAC\xAD\xAA\xAB",
  *MISC = "mov xchg lea test push pop jmp call ret int in out db dw rep repe repz repne repnz";

static void E(const char *m) { if (!err) err = m; }
static void b(long x) { if (n < 2048) o[n++] = x; }
static void w(long x) { b(x); b(x >> 8); }
static void imm(long v, int s) { if (s == 1) b(v); else w(v); }
static int id(int c) { return isalnum(c) || c == '_' || c == '.' || c == '@'; }
static void ck(long v, int s) {
  if (s == 1 ? v < -128 || v > 255 : v < -32768 || v > 65535) E("number out of range");
}

/* index of word w in the space-separated list l, or -1 */
static int fw(const char *l, const char *w) {
  int i = 0, k = strlen(w);
  for (const char *p = l; k; i++) {
    const char *e = strchr(p, ' ');
    int m = e ? e - p : (int)strlen(p);
    if (m == k && !strncmp(p, w, k)) return i;
    if (!e) break;
    p = e + 1;
  }
  return -1;
}

static L *fl(const char *s) {
  for (int i = 0; i < nl; i++) if (!strcmp(lab[i].n, s)) return lab + i;
  return 0;
}

static long num(char *t) {
  int k = strlen(t), base = 10;
  char *e;
  if (t[0] == '0' && t[1] == 'x') t += 2, k -= 2, base = 16;
  else if (t[k - 1] == 'h') t[--k] = 0, base = 16;
  else if (t[k - 1] == 'b') t[--k] = 0, base = 2;
  long v = strtol(t, &e, base);
  if (!k || *e || !isalnum((unsigned char)*t)) E("bad number");
  return v;
}

/* sum of terms (number, 'c', label; with rg: BX BP SI DI into rg[0] base / rg[1] index) */
static long ex(char *s, int *lb, int *rg) {
  long v = 0, x;
  char t[64];
  for (;;) {
    int sg = 1, k = 0;
    while (SP(*s) || *s == '+' || *s == '-') if (*s++ == '-') sg = -sg;
    if (*s == '\'' || *s == '"') {
      if (!s[1] || s[2] != *s) break;
      x = (unsigned char)s[1], s += 3;
    } else if (id((unsigned char)*s)) {
      while (id((unsigned char)*s) && k < 63) t[k++] = *s++;
      t[k] = 0;
      if (isdigit((unsigned char)*t)) x = num(t);
      else if ((k = fw(REG, t)) >= 0) {
        if (!rg || sg < 0 || (k != 11 && k < 13) || k > 15 || rg[k > 13]) break;
        rg[k > 13] = k - 8, x = 0;
      } else {
        L *l = fl(t);
        *lb = 1, x = l ? l->v : 0;
        if (!l && P > 1) E("undefined label");
      }
    } else break;
    v += sg * x;
    while (SP(*s)) s++;
    if (!*s) return v;
    if (*s != '+' && *s != '-') break;
  }
  E("wrong operands");
  return 0;
}

/* s without its leading and trailing spaces */
static char *trim(char *s) {
  int k = strlen(s);
  while (k && SP(s[k - 1])) s[--k] = 0;
  while (SP(*s)) s++;
  return s;
}

static int pre(char **s, const char *w) {
  int k = strlen(w);
  if (strncmp(*s, w, k) || id((unsigned char)(*s)[k])) return 0;
  for (*s += k; SP(**s); ) ++*s;
  return 1;
}

static void op(char *s, O *o) {
  int k, rg[2] = {0, 0};
  memset(o, 0, sizeof *o);
  s = trim(s);
  if (pre(&s, "byte")) o->sz = 1;
  else if (pre(&s, "word")) o->sz = 2;
  if (o->sz) pre(&s, "ptr");
  if (s[0] && s[1] == 's' && s[2] == ':' && (k = fw("es cs ss ds", (char[]){s[0], 's', 0})) >= 0) {
    o->seg = 0x26 | k << 3;
    for (s += 3; SP(*s); ) s++;
  }
  k = strlen(s);
  if (*s == '[') {
    if (s[k - 1] != ']') { E("wrong operands"); return; }
    s[k - 1] = 0, o->t = ME;
    ck(o->v = ex(s + 1, &o->lab, rg), 2);
    if (!rg[0] && !rg[1]) { o->rm = 6; return; } /* direct address */
    o->rm = rg[0] && rg[1] ? (rg[0] == 5) * 2 + (rg[1] == 7) : rg[1] ? rg[1] - 2 : rg[0] == 3 ? 7 : 6;
    o->mod = o->lab || o->v < -128 || o->v > 127 ? 2 : o->v || o->rm == 6;
  } else if (o->sz || o->seg) E("wrong operands");
  else if ((k = fw(REG, s)) >= 0) o->t = k < 8 ? R8 : k < 16 ? R16 : SR, o->r = k & 7, o->sz = k < 8 ? 1 : 2;
  else o->t = IM, o->v = ex(s, &o->lab, 0);
}

/* ModR/M (+ displacement) for r/m operand m and reg field r */
static void mr(O *m, int r) {
  if (m->t != ME) { b(0xC0 | r << 3 | m->r); return; }
  b(m->mod << 6 | r << 3 | m->rm);
  if (m->mod == 1) b(m->v);
  else if (m->mod == 2 || m->rm == 6) w(m->v);
}

static int sz2(O *x, O *y) { return x->sz && y->sz && x->sz != y->sz ? 0 : x->sz | y->sz; }

/* op+w r/m,reg; with d also op+2+w reg,r/m; without d the operands may come in either order */
static int rr(int op, O *x, O *y, int d) {
  int s = sz2(x, y);
  if (!d && y->t == ME) { O *t = x; x = y, y = t; }
  if (!s) return 0;
  if (GR(y) && RM(x)) { b(op + s - 1); mr(x, y->r); return 1; }
  if (d && GR(x) && y->t == ME) { b(op + 1 + s); mr(y, x->r); return 1; }
  return 0;
}

/* r/m,imm: accumulator form acc, general op /g, 83 sign-extended form if se */
static int ai(O *x, O *y, int acc, int op, int g, int se) {
  int s = x->sz;
  if (!RM(x) || !s) return 0;
  ck(y->v, s);
  if (GR(x) && !x->r) b(acc + s - 1);
  else if (se && s == 2 && !y->lab && y->v > -129 && y->v < 128) { b(0x83); mr(x, g); b(y->v); return 1; }
  else { b(op + s - 1); mr(x, g); }
  imm(y->v, s);
  return 1;
}

/* relative target: s = 1 short, 2 near */
static void rel(long t, int s) {
  long d = t - (pc + n + s);
  if (s == 1 && P > 1 && (d < -128 || d > 127)) E("jump out of range");
  imm(d, s);
}

static int port(O *p, int op) {
  if (p->t == IM) {
    if (p->v < 0 || p->v > 255) E("number out of range");
    b(op); b(p->v);
  } else if (p->t == R16 && p->r == 2) b(op + 8);
  else return 0;
  return 1;
}

static void line(char *raw) {
  char s[1024], m[16], nm[32], *p, *q, *v[512];
  int i, k, c = 0, qt = 0;
  O a[2], *x = a, *y = a + 1;
  n = 0, err = 0;
  for (i = 0; raw[i]; i++) { /* lowercase outside quotes, cut the comment */
    if (qt) { if (raw[i] == qt) qt = 0; }
    else if (raw[i] == '\'' || raw[i] == '"') qt = raw[i];
    else if (raw[i] == ';') { raw[i] = 0; break; }
    s[i] = qt ? raw[i] : tolower((unsigned char)raw[i]);
  }
  s[i] = 0;
  if (qt) E("wrong operands");
  for (p = s; ; p = q + 1) { /* labels */
    while (SP(*p)) p++;
    for (q = p; id((unsigned char)*q); ) q++;
    if (q == p || *q != ':' || isdigit((unsigned char)*p)) break;
    if (q - p > 31 || fw(REG, (*q = 0, p)) >= 0) { E("bad label"); continue; }
    L *l = fl(strcpy(nm, p));
    if (P == 1 && !l && nl < 2048) strcpy(lab[nl].n, nm), lab[nl].v = pc, lab[nl++].ln = ln;
    if (P > 1 && (!l || l->ln != ln)) E("repeated label");
  }
  char *txt = raw + (p - s);
  for (;;) { /* mnemonic, after any REP prefixes */
    for (k = 0; isalnum((unsigned char)*p) && k < 15; ) m[k++] = *p++;
    m[k] = 0;
    if (*p && !SP(*p)) { E("unknown mnemonic"); goto out; }
    while (SP(*p)) p++;
    if ((i = fw(MISC, m)) < 14) break;
    b(i < 17 ? 0xF3 : 0xF2);
  }
  if (!*m) goto out;
  if (*p) { /* split operands at commas outside quotes */
    for (v[c++] = q = p, qt = 0; *q; q++)
      if (qt) { if (*q == qt) qt = 0; }
      else if (*q == '\'' || *q == '"') qt = *q;
      else if (*q == ',' && c < 512) *q = 0, v[c++] = q + 1;
  }
  if (i == 12 || i == 13) { /* DB / DW */
    if (!c) goto bad;
    for (k = 0; k < c; k++) {
      char *t = trim(v[k]);
      int j = strlen(t), lb = 0;
      if (i == 12 && j > 1 && (*t == '\'' || *t == '"') && t[j - 1] == *t) {
        for (char q = *t; --j > 1; ) /* '' inside '...' is one quote */
          if (b(*++t), *t == q && j > 2) t++, j--;
      } else {
        long e = ex(t, &lb, 0);
        ck(e, i - 11), imm(e, i - 11);
      }
    }
    goto out;
  }
  if (c > 2) goto bad;
  for (k = 0; k < 2; k++) {
    if (k < c) op(v[k], a + k); else memset(a + k, 0, sizeof(O));
    if (a[k].seg) b(a[k].seg);
  }
  if (x->t == ME && y->t == ME) goto bad;
  if ((i = fw(Z, m)) >= 0) { if (c) goto bad; b(ZC[i]); }
  else if ((i = fw(ALU, m)) >= 0) {
    if (c != 2 || (y->t == IM ? !ai(x, y, i * 8 + 4, 0x80, i, 1) : !rr(i * 8, x, y, 1))) goto bad;
  } else if ((i = fw(SHF, m)) >= 0) {
    if (c != 2 || !RM(x) || !x->sz) goto bad;
    if (y->t == IM && !y->lab && y->v == 1) b(0xCF + x->sz);
    else if (y->t == R8 && y->r == 1) b(0xD1 + x->sz);
    else goto bad;
    mr(x, i == 6 ? 4 : i);
  } else if ((i = fw(UN, m)) >= 0) {
    if (c != 1 || !RM(x) || !x->sz) goto bad;
    if (i < 2 && x->t == R16) b(0x40 + i * 8 + x->r);
    else b((i < 2 ? 0xFD : 0xF5) + x->sz), mr(x, i);
  } else if ((i = fw(JS, m)) >= 0) {
    if (c != 1 || x->t != IM) goto bad;
    b(JSC[i]), rel(x->v, 1);
  } else switch (i = fw(MISC, m)) {
  case 0: /* MOV */
    if (c != 2) goto bad;
    if (x->t == SR && RM(y) && y->sz != 1 && x->r != 1) b(0x8E), mr(y, x->r);
    else if (y->t == SR && RM(x) && x->sz != 1) b(0x8C), mr(x, y->r);
    else if (y->t == IM) {
      if (!RM(x) || !x->sz) goto bad;
      ck(y->v, x->sz);
      if (GR(x)) b(0xB0 + (x->sz - 1) * 8 + x->r);
      else b(0xC5 + x->sz), mr(x, 0);
      imm(y->v, x->sz);
    } else if (GR(x) && !x->r && y->t == ME && !y->mod && y->rm == 6 && sz2(x, y)) b(0x9F + x->sz), w(y->v);
    else if (GR(y) && !y->r && x->t == ME && !x->mod && x->rm == 6 && sz2(x, y)) b(0xA1 + y->sz), w(x->v);
    else if (!rr(0x88, x, y, 1)) goto bad;
    break;
  case 1: /* XCHG */
    if (c != 2) goto bad;
    if (x->t == R16 && y->t == R16 && (!x->r || !y->r)) b(0x90 + (x->r | y->r));
    else if (!rr(0x86, x, y, 0)) goto bad;
    break;
  case 2: /* LEA */
    if (c != 2 || x->t != R16 || y->t != ME) goto bad;
    b(0x8D), mr(y, x->r);
    break;
  case 3: /* TEST */
    if (c != 2 || (y->t == IM ? !ai(x, y, 0xA8, 0xF6, 0, 0) : !rr(0x84, x, y, 0))) goto bad;
    break;
  case 4: case 5: /* PUSH, POP */
    k = i == 4;
    if (c != 1) goto bad;
    if (x->t == R16) b((k ? 0x50 : 0x58) + x->r);
    else if (x->t == SR && (k || x->r != 1)) b(x->r << 3 | (k ? 6 : 7));
    else if (x->t == ME && x->sz != 1) b(k ? 0xFF : 0x8F), mr(x, k ? 6 : 0);
    else goto bad;
    break;
  case 6: case 7: /* JMP, CALL */
    if (c != 1) goto bad;
    if (x->t == IM) b(i == 6 ? 0xE9 : 0xE8), rel(x->v, 2);
    else if ((x->t == R16 || x->t == ME) && x->sz != 1) b(0xFF), mr(x, i == 6 ? 4 : 2);
    else goto bad;
    break;
  case 8: /* RET */
    if (!c) b(0xC3);
    else if (c == 1 && x->t == IM) ck(x->v, 2), b(0xC2), w(x->v);
    else goto bad;
    break;
  case 9: /* INT */
    if (c != 1 || x->t != IM) goto bad;
    if (x->v < 0 || x->v > 255) E("number out of range");
    b(0xCD), b(x->v);
    break;
  case 10: /* IN */
    if (c != 2 || !GR(x) || x->r || !port(y, 0xE3 + x->sz)) goto bad;
    break;
  case 11: /* OUT */
    if (c != 2 || !GR(y) || y->r || !port(x, 0xE5 + y->sz)) goto bad;
    break;
  default:
    err = "unknown mnemonic";
  }
  goto out;
bad:
  E("wrong operands");
out:
  if (pc + n > 65536) E("program too large");
  if (P == 2 && err) fprintf(F, "line %d: %s\n", ln, err), ne++;
  if (P == 3 && n) {
    memcpy(img + pc, o, n);
    fprintf(F, "%04X ", pc);
    for (k = 0; k < n; k++) fprintf(F, "%02X", o[k]);
    fprintf(F, " %02X %s\n", ln, trim(txt));
  }
  pc += n;
}

static void pass(const char *p) {
  char r[1024];
  for (pc = ln = 0; *p; p++) {
    const char *e = strchr(p, '\n');
    int k = e ? e - p : (int)strlen(p);
    memcpy(r, p, k > 1023 ? 1023 : k);
    r[k > 1023 ? 1023 : k] = 0;
    ln++, line(r);
    if (!e) break;
    p = e;
  }
}

/* assembles file in into out (image) and lst (listing or errors); returns "ok" or "error" */
static const char *assemble(const char *in, const char *out, const char *lst) {
  FILE *f = fopen(in, "rb");
  char *src;
  long k;
  if (!f) return "error";
  fseek(f, 0, SEEK_END);
  k = ftell(f);
  rewind(f);
  src = calloc(k + 1, 1);
  if (src) fread(src, 1, k, f);
  fclose(f);
  if (!src || !(F = fopen(lst, "w"))) { free(src); return "error"; }
  nl = ne = 0;
  P = 1, pass(src);
  P = 2, pass(src);
  if (!ne) {
    P = 3, pass(src);
    if ((f = fopen(out, "wb"))) fwrite(img, 1, pc, f), fclose(f);
    else ne = 1;
  }
  fclose(F);
  free(src);
  return ne ? "error" : "ok";
}

JNIEXPORT jstring JNICALL Java_lt_symelin_a8086simulator_MainActivity_stringFromJNI(
    JNIEnv *env, jobject self, jstring input, jstring output, jstring listing, jstring error) {
  const char *r = "error";
  (void)self, (void)error;
  if (input && output && listing) {
    const char *a = (*env)->GetStringUTFChars(env, input, 0),
               *b = (*env)->GetStringUTFChars(env, output, 0),
               *c = (*env)->GetStringUTFChars(env, listing, 0);
    if (a && b && c) r = assemble(a, b, c);
    if (a) (*env)->ReleaseStringUTFChars(env, input, a);
    if (b) (*env)->ReleaseStringUTFChars(env, output, b);
    if (c) (*env)->ReleaseStringUTFChars(env, listing, c);
  }
  return (*env)->NewStringUTF(env, r);
}
