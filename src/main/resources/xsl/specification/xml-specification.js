// Clicking the heading of a configuration type or element folds or unfolds its body.
(function () {
    var headings = document.querySelectorAll('.toggle');
    for (var i = 0; i < headings.length; i++) {
        headings[i].addEventListener('click', function () {
            var section = this.parentNode;
            if (section.className.indexOf(' collapsed') >= 0) {
                section.className = section.className.replace(' collapsed', '');
            } else {
                section.className += ' collapsed';
            }
        });
    }
})();
