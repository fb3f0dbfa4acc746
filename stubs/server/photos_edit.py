"""Stand-in server (strata_stub.py): the Scriber's edit plans for the photo editor
(photos/edit_plan.runic). Not a language model: it reads the words it knows in the request
("brighter", "a bit warmer", "more contrast", "black and white", "rotate left", "square",
"straighten 5" ...) and moves the current values the app sends by a step (20, 10 for "a bit",
40 for "much", or the number given), answering the edit, a summary and whether anything changed.
A request with none of its words gets no edit, which the app shows as unclear.
"""
import re

from core import route

ADJUST = ["brightness", "contrast", "saturation", "warmth", "tint", "highlights", "shadows", "vignette",
          "sharpness"]
FILTERS = ["none", "vivid", "warm", "cool", "mono", "noir", "fade", "drama"]
ASPECTS = ["free", "original", "square", "4:3", "3:4", "16:9", "9:16"]

# word -> (slider, direction); "more"/"less" before a slider's own name set the direction too
WORDS = {
    "brighter": ("brightness", 1), "brighten": ("brightness", 1), "lighter": ("brightness", 1),
    "darker": ("brightness", -1), "darken": ("brightness", -1), "dimmer": ("brightness", -1),
    "punchier": ("contrast", 1), "flatter": ("contrast", -1),
    "colorful": ("saturation", 1), "colourful": ("saturation", 1), "saturated": ("saturation", 1),
    "muted": ("saturation", -1), "desaturate": ("saturation", -1), "duller": ("saturation", -1),
    "warmer": ("warmth", 1), "cooler": ("warmth", -1), "colder": ("warmth", -1),
    "greener": ("tint", -1), "pinker": ("tint", 1), "magenta": ("tint", 1),
    "sharper": ("sharpness", 1), "sharpen": ("sharpness", 1), "crisper": ("sharpness", 1),
    "softer": ("sharpness", -1), "soften": ("sharpness", -1),
}
FILTER_WORDS = {"vivid": "vivid", "mono": "mono", "monochrome": "mono", "grayscale": "mono", "greyscale": "mono",
                "noir": "noir", "faded": "fade", "fade": "fade", "drama": "drama", "dramatic": "drama"}
SMALL = {"bit", "slightly", "little", "touch", "tad"}
LARGE = {"much", "lot", "very", "way", "far", "really"}


def clamp(v, lo, hi):
    return max(lo, min(hi, v))


def plan(text, current):
    """The edit for text from current (the app's "current" object): (edit, [what changed])."""
    words = re.findall(r"\d+:\d+|-?\d+(?:\.\d+)?|[a-z&]+", text.lower())
    was = current.get("adjust") or {}
    adjust = {k: int(was.get(k, 0) or 0) for k in ADJUST}
    edit, done = {}, []
    step, sign = 20, 0
    turns = int(current.get("quarter_turns", 0) or 0) % 4
    for i, w in enumerate(words):
        nxt = words[i + 1] if i + 1 < len(words) else ""
        if nxt == "by" and i + 2 < len(words):
            nxt = words[i + 2]
        number = re.fullmatch(r"-?\d+(?:\.\d+)?", nxt) is not None
        if w in SMALL:
            step = 10
        elif w in LARGE:
            step = 40
        elif w in ("more", "increase", "higher", "boost", "add"):
            sign = 1
        elif w in ("less", "reduce", "lower", "decrease", "remove", "no"):
            sign = -1
        elif w in WORDS or w.rstrip("s") in ADJUST or w in ("warm", "cool", "bright", "dark"):
            if w in WORDS:
                name, d = WORDS[w]
            elif w in ("warm", "cool", "bright", "dark") and sign == 0:
                # "warm" alone is a filter unless something says more or less
                if w in ("warm", "cool") and nxt != "up":
                    edit["filter"] = w
                    done.append("%s filter" % w)
                    continue
                name, d = {"bright": ("brightness", 1), "dark": ("brightness", -1), "warm": ("warmth", 1),
                           "cool": ("warmth", -1)}[w]
            else:
                name = {"warm": "warmth", "cool": "warmth", "bright": "brightness", "dark": "brightness"}.get(
                    w, w if w in ADJUST else w.rstrip("s"))
                d = (-1 if w in ("cool", "dark") else 1) * (sign or 1)
            amount = abs(int(float(nxt))) if number else step
            adjust[name] = clamp(adjust[name] + d * amount, -100, 100)
            done.append("%s %+d" % (name, d * amount))
            step, sign = 20, 0
        elif w in FILTER_WORDS:
            edit["filter"] = FILTER_WORDS[w]
            done.append("%s filter" % FILTER_WORDS[w])
        elif w == "black" and nxt in ("and", "&", "white"):
            edit["filter"] = "mono"
            done.append("mono filter")
        elif w == "filter" and sign < 0:
            edit["filter"] = "none"
            done.append("no filter")
        elif w in ("rotate", "turn"):
            by = 3 if nxt in ("left", "counterclockwise", "anticlockwise") else 2 if nxt == "around" else 1
            turns = (turns + by) % 4
            edit["quarter_turns"] = turns
            done.append("rotated")
        elif w == "upside" and nxt == "down":
            turns = (turns + 2) % 4
            edit["quarter_turns"] = turns
            done.append("rotated")
        elif w in ("flip", "mirror"):
            edit["flipped"] = not bool(edit.get("flipped", current.get("flipped", False)))
            done.append("flipped")
        elif w in ("straighten", "tilt", "level"):
            degrees = float(nxt) if number else 0.0
            edit["straighten"] = clamp(degrees, -45.0, 45.0)
            done.append("straightened %g°" % edit["straighten"])
        elif w in ASPECTS[1:] or w in ("widescreen", "crop"):
            name = "16:9" if w == "widescreen" else nxt if w == "crop" and nxt in ASPECTS else w
            if name in ASPECTS:
                edit["aspect"] = name
                done.append("%s crop" % name)
        elif w == "reset":
            adjust = {k: 0 for k in ADJUST}
            edit["filter"] = "none"
            done.append("reset")
    changed = {k: v for k, v in adjust.items() if v != int(was.get(k, 0) or 0)}
    if changed or "reset" in done:
        edit["adjust"] = adjust
    return edit, done


@route("POST", "photos/edit_plan.runic", key=False)
def edit_plan(call):
    body = call.json()
    current = body.get("current") if isinstance(body.get("current"), dict) else {}
    edit, done = plan(str(body.get("request") or ""), current)
    if not done:
        return {"summary": "No edit I know is named in that", "changed": False}
    same = all(current.get(k) == v for k, v in edit.items() if k != "adjust") and \
        all(int((current.get("adjust") or {}).get(k, 0) or 0) == v for k, v in (edit.get("adjust") or {}).items())
    return {"edit": edit, "summary": ", ".join(done), "changed": not same}
